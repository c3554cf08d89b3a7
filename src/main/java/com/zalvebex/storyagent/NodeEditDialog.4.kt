/*
 * Turns the node editor's per-field Compose states back into a StoryProject.Node, and provides
 * small editor helpers. saveNode reads every field state, drops blank entries or stores them as
 * null, and hands a copied node to onSave. It passes the untrimmed edit-field id to syncRefs
 * before choosing the final id. pickRouteTarget empties one route slot, chosen by a string key,
 * and always ends the picking mode. Field is a labelled single-line text input for plain string
 * values.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun saveNode(
    node: StoryProject.Node,
    onSave: (StoryProject.Node) -> Unit,
    warnState: MutableState<List<String>>,
    idS: MutableState<String>,
    titleS: MutableState<String>,
    typeS: MutableState<String>,
    imageS: MutableState<String>,
    sentencesS: MutableState<List<String>>,
    sentenceImagesS: MutableState<List<String>>,
    optionsS: MutableState<List<StoryProject.Option>>,
    nextIdS: MutableState<String>,
    isEndingS: MutableState<Boolean>,
    miniGameS: MutableState<String>,
    miniGameWinS: MutableState<String>,
    miniGameLoseS: MutableState<String>,
    codeS: MutableState<String>
) {
    // Warnings from an earlier attempt are cleared before the new node is built.
    warnState.value = listOf()
    val oldId = node.id

    // 同步改引用（旧 id → 编辑框里的 id）
    syncRefs(oldId, idS.value)

    val newId = idS.value.trim()
    // A blank or whitespace-only id falls back to the node's old id, so clearing the field keeps
    // the old id instead of saving an empty one.
    val finalId = if (newId.isNotBlank()) newId else oldId

    // Example: sentences ["a", "", "b"] with images ["x", "y"] are saved as sentences ["a", "b"]
    // and images ["x", ""]. Index 2 has no image, so getOrNull yields null and "" is used.
    val saved = node.copy(
        id = finalId,
        title = titleS.value,
        type = typeS.value,
        image = imageS.value,
        sentences = sentencesS.value.filter { it.isNotBlank() },
        // 配图只保留非空句子对应的，与文本按下标对齐，绑定随句而走
        sentenceImages = sentencesS.value.indices
            .filter { sentencesS.value[it].isNotBlank() }
            .map { sentenceImagesS.value.getOrNull(it) ?: "" },
        options = optionsS.value.filter { o -> o.text.isNotBlank() || o.target.isNotBlank() },
        nextId = nextIdS.value.takeIf { it.isNotBlank() },
        isEnding = isEndingS.value,
        miniGame = miniGameS.value.takeIf { it.isNotBlank() },
        // 输赢各自的谜题：留空则存为 null
        miniGameWin = miniGameWinS.value.takeIf { it.isNotBlank() },
        miniGameLose = miniGameLoseS.value.takeIf { it.isNotBlank() },
        code = codeS.value.takeIf { it.isNotBlank() }
    )
    onSave(saved)
}

private fun pickRouteTarget(
    key: String,
    nextIdState: MutableState<String>,
    miniGameWinState: MutableState<String>,
    miniGameLoseState: MutableState<String>,
    optionsState: MutableState<List<StoryProject.Option>>,
    pickingRouteState: MutableState<String?>
) {
    // 清空该路由槽位的目标，然后结束选择
    when (key) {
        "next" -> nextIdState.value = ""
        "win" -> miniGameWinState.value = ""
        "lose" -> miniGameLoseState.value = ""
        else -> {
            // Any other key is read as "option:N". "option:2" gives 2, while an unparsable key
            // gives -1 and changes nothing.
            val idx = key.removePrefix("option:").toIntOrNull() ?: -1
            if (idx >= 0 && idx < optionsState.value.size) {
                val list = optionsState.value.toMutableList()
                // Only the chosen option's target is cleared; its text and the other options are
                // kept.
                list[idx] = optionsState.value[idx].copy(target = "")
                optionsState.value = list
            }
        }
    }
    // Picking mode ends even when the key matched no slot.
    pickingRouteState.value = null
}

// 带小标题的单行输入框
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit) {
    Column {
        Text(
            label,
            color = Color(0x998A4A5A),
            fontSize = 11.sp,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp)
        )
    }
}
