/*
 * Checks a node's edited fields against the project's existing node ids and collects every problem
 * as a message, instead of stopping at the first one. Only when no problems are found does it call
 * syncRefs with the old and new id and pass a cleaned copy of the node to onSave. When the user
 * picks a node elsewhere, applyPickedId writes that node's id into the field named by a route key
 * and then clears the pending route. Both functions read and write state only through MutableState
 * holders passed in by the caller.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

// Validates a node being edited, saves it when it is valid, and applies a picked node id
// to the win, lose, next or option target it belongs to.
//
// Members used here, declared elsewhere:
//   private fun idValue(id: MutableState<String>): String
//   private fun titleValue(title: MutableState<String>): String
//   private fun typeValue(type: MutableState<String>): String
//   private fun imageValue(image: MutableState<String>): String
//   private fun sentencesValue(sentences: MutableState<List<String>>): List<String>
//   private fun optionsValue(options: MutableState<List<StoryProject.Option>>): List<StoryProject.Option>
//   private fun setOptions(options: MutableState<List<StoryProject.Option>>, list: List<StoryProject.Option>)
//   private fun nextIdValue(nextId: MutableState<String>): String
//   private fun setNextId(nextId: MutableState<String>, s: String)
//   private fun isEndingValue(isEnding: MutableState<Boolean>): Boolean
//   private fun miniGameValue(miniGame: MutableState<String>): String
//   private fun miniGameWinValue(miniGameWin: MutableState<String>): String
//   private fun setMiniGameWin(miniGameWin: MutableState<String>, s: String)
//   private fun miniGameLoseValue(miniGameLose: MutableState<String>): String
//   private fun setMiniGameLose(miniGameLose: MutableState<String>, s: String)
//   private fun codeValue(code: MutableState<String>): String
//   private fun sentenceImagesValue(sentenceImages: MutableState<List<String>>): List<String>
//   private fun setPickingRoute(pickingRoute: MutableState<String?>, s: String?)
//   private fun setWarn(warn: MutableState<List<String>>, list: List<String>)
//   private fun syncRefs(oldId: String, newId: String): Int
private fun validateAndSaveNode(n: StoryProject.Node, onSave: (StoryProject.Node) -> Unit,
    id: MutableState<String>, title: MutableState<String>, type: MutableState<String>, image: MutableState<String>,
    sentences: MutableState<List<String>>, sentenceImages: MutableState<List<String>>,
    options: MutableState<List<StoryProject.Option>>, nextId: MutableState<String>, isEnding: MutableState<Boolean>,
    miniGame: MutableState<String>, miniGameWin: MutableState<String>, miniGameLose: MutableState<String>,
    code: MutableState<String>, warn: MutableState<List<String>>)
{
    // bad gathers all messages so every problem can be shown at once. ids holds the node ids as
    // they are when validation runs.
    val ids = StoryProject.nodes.keys; val bad = mutableListOf<String>()
    if (idValue(id).isBlank()) bad += "节点 id 不能为空"
    if (idValue(id).length > 40) bad += "节点 id 太长了（40 字以内就够了）"
    if (idValue(id) != idValue(id).trim()) bad += "节点 id 首尾不要留空格"
    if (idValue(id).contains('"') || idValue(id).contains('\\') || idValue(id).contains('/') || idValue(id).contains('\n')) bad += "节点 id 里不能有引号 / 斜杠 / 换行"
    // Keeping the node's own id is allowed. Only renaming to an id that another node already holds
    // is rejected.
    if (idValue(id) != n.id && ids.contains(idValue(id))) bad += "id「${idValue(id)}」已经被别的节点占用了"
    // A target passes if it is blank (no link), equals the edited id (a self-loop), or is an
    // existing id. For example, renaming "a" to "b" with next set to "b" passes even though "b" is
    // not yet a key.
    fun checkTarget(label: String, v: String) { if (v.isNotBlank() && v != idValue(id) && !ids.contains(v)) bad += "$label指向的「$v」不存在（可能是打错了）" }
    checkTarget("下一节点", nextIdValue(nextId)); checkTarget("赢之后", miniGameWinValue(miniGameWin)); checkTarget("输之后", miniGameLoseValue(miniGameLose))
    // Applies the same rule to each option, and the message numbers options from 1.
    optionsValue(options).forEachIndexed { i, o -> if (o.target.isNotBlank() && o.target != idValue(id) && !ids.contains(o.target)) bad += "选项${i + 1}的目标「${o.target}」不存在（可点右边「选」挑一个）" }
    // 选项要么整行空着（保存时丢掉），要么文本和目标都要填
    optionsValue(options).forEachIndexed { i, o ->
        if (o.text.isNotBlank() && o.target.isBlank()) bad += "选项${i + 1}「${o.text.take(8)}」还没选跳到哪（玩家点了会卡住）"
        // A row with both text and target blank gets no message here; it is dropped at save
        // instead.
        if (o.text.isBlank() && o.target.isNotBlank()) bad += "选项${i + 1}没写文本（玩家只会看到一个空按钮）"
    }
    // An exit is any non-blank option target, next id, or mini-game win or lose target. A
    // mini-game name alone does not count.
    val hasExit = optionsValue(options).any { it.target.isNotBlank() } || nextIdValue(nextId).isNotBlank() || miniGameWinValue(miniGameWin).isNotBlank() || miniGameLoseValue(miniGameLose).isNotBlank()
    // Only nodes marked as endings may have no exit.
    if (!isEndingValue(isEnding) && !hasExit) bad += "这个节点没有出口（下一节点 / 选项 / 小游戏结果），也没标成「结局」—— 玩家走到这里就卡住"
    // On any failure the messages replace warn, and neither syncRefs nor onSave runs.
    if (bad.isNotEmpty()) { setWarn(warn, bad); return }
    // Runs after validation passes and before onSave, using the id from before the edit. The saved
    // copy keeps sentence images aligned with the kept sentences. For example, sentences ["x", "",
    // "y"] with images ["p", "q"] save as ["x", "y"] and ["p", ""], because index 2 has no image.
    syncRefs(n.id, idValue(id))
    // 空字符串按「不写」存成 null
    onSave(n.copy(id = idValue(id).trim().ifBlank { n.id }, title = titleValue(title), type = typeValue(type), image = imageValue(image),
        sentences = sentencesValue(sentences).filter { it.isNotBlank() }, sentenceImages = sentencesValue(sentences).indices.filter { sentencesValue(sentences)[it].isNotBlank() }.map { sentenceImagesValue(sentenceImages).getOrElse(it) { "" } },
        options = optionsValue(options).filter { it.text.isNotBlank() || it.target.isNotBlank() },
        nextId = nextIdValue(nextId).ifBlank { null }, isEnding = isEndingValue(isEnding),
        miniGame = miniGameValue(miniGame).ifBlank { null }, miniGameWin = miniGameWinValue(miniGameWin).ifBlank { null }, miniGameLose = miniGameLoseValue(miniGameLose).ifBlank { null }, code = codeValue(code).ifBlank { null }))
}

/** 把选中的节点 id 落到对应输入框：key = next / win / lose / option:N */
private fun applyPickedId(k: String, nextId: MutableState<String>, options: MutableState<List<StoryProject.Option>>,
    miniGameWin: MutableState<String>, miniGameLose: MutableState<String>,
    pickingRoute: MutableState<String?>, n: StoryProject.Node)
{
    // The picked node supplies the id, and k says which field receives it.
    val v = n.id
    when (k) {
        "next" -> nextId.value = v
        "win"  -> miniGameWin.value = v
        "lose" -> miniGameLose.value = v
        else   -> { val i = k.removePrefix("option:").toIntOrNull() ?: -1
            // A key like "option:2" sets the third option's target. A non-numeric or out-of-range
            // index (read as -1) changes nothing. Assigning a new list, rather than mutating the
            // old one, is what makes the MutableState register a change.
            if (i in options.value.indices) options.value = options.value.toMutableList().also { it[i] = it[i].copy(target = v) } }
    }
    // Clears the pending route even when nothing was written, which ends the pick.
    pickingRoute.value = null
}
