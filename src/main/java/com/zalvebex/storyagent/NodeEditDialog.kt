/*
 * Full-screen editor for one story node, shown as a scrim with a centred panel rather than a
 * window. Every field of the incoming node is copied into local remembered state and edited across
 * three tabs. The image/video pickers and the target-node chooser write back into that same state,
 * and pickTarget or pickingRoute records which slot the next result fills. Save checks that every
 * route names a key in StoryProject.nodes and that a non-ending node has an exit; any problems
 * open a warning overlay, from which the user can go back or save anyway. The project itself is
 * written here only by syncRefs, which moves the links to a renamed id; onSave receives the
 * rebuilt copy.
 */
package com.zalvebex.storyagent

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All state below is remembered without keys, so it is seeded from node on first composition only;
 * if the caller passes a different node while this stays composed, the fields keep their earlier
 * values.
 */
@Composable
fun NodeEditDialog(
    node: StoryProject.Node, onDismiss: () -> Unit, onSave: (StoryProject.Node) -> Unit
) {
    // Only the fields held here are replaced on save; node.copy carries every other property of
    // node over unchanged. The fields are MutableState holders so the item pieces and the save
    // helpers below write the same state.
    val idS = remember { mutableStateOf(node.id) }; var id by idS
    val titleS = remember { mutableStateOf(node.title) }; var title by titleS
    val typeS = remember { mutableStateOf(node.type) }; var type by typeS
    val imageS = remember { mutableStateOf(node.image) }; var image by imageS
    val sentencesS = remember { mutableStateOf(node.sentences) }; var sentences by sentencesS
    val optionsS = remember { mutableStateOf(node.options) }; var options by optionsS
    // Nullable fields (next, miniGame, miniGameWin, miniGameLose, code) are edited as plain
    // strings with "" standing for null, and are turned back to null on save through
    // trim().ifEmpty.
    val nextIdS = remember { mutableStateOf(node.next ?: "") }; var nextId by nextIdS
    val isEndingS = remember { mutableStateOf(node.isEnding) }; var isEnding by isEndingS
    val miniGameS = remember { mutableStateOf(node.miniGame ?: "") }; var miniGame by miniGameS
    val miniGameWinS = remember { mutableStateOf(node.miniGameWin ?: "") }; var miniGameWin by miniGameWinS
    val miniGameLoseS = remember { mutableStateOf(node.miniGameLose ?: "") }; var miniGameLose by miniGameLoseS
    val codeS = remember { mutableStateOf(node.code ?: "") }; var code by codeS
    // 每句台词各自的配图
    val sentenceImagesS = remember { mutableStateOf(node.sentenceImages) }; var sentenceImages by sentenceImagesS
    // The picker callbacks pass this context to importUri.
    val ctx = LocalContext.current
    // 选图/选视频的目标：-1=主图，>=0=第N句台词的配图
    val pickTargetS = remember { mutableStateOf(-1) }; var pickTarget by pickTargetS
    // 正在给哪个出口选目标节点（next / win / lose / option:序号）；null=没在选
    val pickingRouteS = remember { mutableStateOf<String?>(null) }; var pickingRoute by pickingRouteS

    // Validation messages from the last save attempt; a non-empty list is what shows the warning
    // overlay at the bottom of the panel.
    val warnS = remember { mutableStateOf(listOf<String>()) }; var warn by warnS

    // 标签：0基础 1台词 2出口·高级
    val tabS = remember { mutableStateOf(0) }; var tab by tabS
    // 批量粘贴
    var showPaste by remember { mutableStateOf(false) }
    var bulk by remember { mutableStateOf("") }
    // Bulk-paste dialog, opened from the lines tab; each non-blank trimmed line becomes one new
    // line appended after the existing ones.
    if (showPaste) {
        AlertDialog(
            onDismissRequest = { showPaste = false },
            title = { Text("批量粘贴") },
            text = {
                Column {
                    Text("把整段对话粘进来：一行 = 一句，空行自动跳过。", fontSize = 11.sp, color = Color(0x998A4A5A))
                    OutlinedTextField(value = bulk, onValueChange = { bulk = it }, modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).padding(top = 6.dp), placeholder = { Text("一行一句", fontSize = 12.sp) })
                }
            },
            confirmButton = {
                val n = bulk.split("\n").count { it.trim().isNotEmpty() }
                TextButton(onClick = {
                    val lines = bulk.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                    if (lines.isNotEmpty()) {
                        // Pasted lines go after the existing ones, so the existing indexes and
                        // their images stay paired.
                        sentences = sentences + lines
                        // 同步补空 sentenceImages，免得配图索引偏移
                        val li = sentenceImages.toMutableList()
                        // Pads with "" until both lists are the same length; e.g. 3 lines with 1
                        // image, paste 2, gives 5 lines and images [x, "", "", "", ""].
                        while (li.size < sentences.size) li.add("")
                        sentenceImages = li
                    }
                    bulk = ""; showPaste = false
                }) { Text("导入 $n 句") }
            },
            dismissButton = { TextButton(onClick = { showPaste = false }) { Text("取消") } }
        )
    }

    // The result arrives asynchronously after launch, so pickTarget must be set before launch to
    // choose the slot: a negative value means the main image, and i means line i.
    val imgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) Images.importUri(ctx, uri)?.let {
            // When importUri returns null, the let block is skipped and nothing is changed.
            if (pickTarget < 0) image = it
            else {
                val l2 = sentenceImages.toMutableList()
                // Grows the list so pickTarget is a valid index; e.g. target 4 with 2 entries adds
                // three "" entries, making the size 5, and then sets index 4.
                while (l2.size <= pickTarget) l2.add("")
                l2[pickTarget] = it
                sentenceImages = l2
            }
        }
        // Reset on every return, including a cancelled pick (null uri) or a failed import, so a
        // later pick does not reuse an old target.
        pickTarget = -1
    }
    // Same flow as imgPicker, but through Videos.importUri; the result lands in the same image or
    // sentenceImages slot, so a slot holds either kind of value.
    val vidPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) Videos.importUri(ctx, uri)?.let {
            if (pickTarget < 0) image = it
            else {
                val l2 = sentenceImages.toMutableList()
                while (l2.size <= pickTarget) l2.add("")
                l2[pickTarget] = it
                sentenceImages = l2
            }
        }
        pickTarget = -1
    }


    // 全屏容器 + 黑色 65% 遮罩；点遮罩不关弹窗
    val source = remember { MutableInteractionSource() }
    // The clickable has no indication and an empty handler, so taps on the scrim do nothing and do
    // not reach whatever lies behind it. Only the two buttons close or save.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.65f))
            .clickable(interactionSource = source, indication = null) {},
        contentAlignment = Alignment.TopStart
    ) {
        // 面板最高 88% 屏高
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.88f).dp)
                .padding(14.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xF7FDF6F9))
                .border(2.dp, Color(0x99E98CA8), RoundedCornerShape(18.dp))
                .padding(14.dp)
        ) {
            // The panel column holds the header, type chips, tab bar, the weighted tab content and
            // the buttons. The picker and warning overlays are drawn after it, over the whole
            // screen.
            Text("编辑节点", fontSize = 17.sp, color = Color(0xFFE98CA8), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))

            // —— 节点类型
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Picking "ending" sets isEnding to true, and picking any other type clears it.
                listOf("story" to "剧情", "choice" to "选择", "branch" to "分支", "minigame" to "小游戏", "ending" to "结局").forEach { (t, label) ->
                    val sel = type == t
                    Box(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(9.dp))
                            .background(if (sel) Color(0xE6E98CA8) else Color(0x33E98CA8))
                            .clickable { onTypeSelected(t, typeS, isEndingS) }
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) { Text(label, color = if (sel) Color.White else Color(0xFF8A4A5A), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(10.dp))

            // —— 标签栏
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The middle label shows the live line count, so it updates as lines are added or
                // pasted.
                listOf("基础", "台词 ${sentences.size}", "出口·高级").forEachIndexed { i, lb ->
                    val sel = tab == i
                    Box(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(9.dp))
                            .background(if (sel) Color(0xE6E98CA8) else Color(0x33E98CA8))
                            .clickable { onTabSelected(i, tabS) }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) { Text(lb, color = if (sel) Color.White else Color(0xFF8A4A5A), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }

            // —— 标签内容（撑满剩余高度）
            LazyColumn(Modifier.weight(1f)) {
                // Only the current tab's items are emitted. The state of the other tabs stays in
                // the remembered variables, so switching tabs loses nothing.
                if (tab == 0) {
                    item {
                        OutlinedTextField(value = id, onValueChange = { id = it }, label = { Text("节点ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    item {
                        OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    item { with(NodeEditImageItem(imageS, vidPicker, imgPicker, pickTargetS)) { Content() } }
                }
                if (tab == 1) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("台词", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Adds a line without extending sentenceImages; the getOrNull below
                            // and the padding in the pickers cope with the shorter list.
                            TextButton(onClick = { sentences = sentences + "" }) { Text("加一句") }
                            TextButton(onClick = { showPaste = true }) { Text("批量粘贴") }
                        }
                    }
                    // Each row is a NodeEditSentenceItem; every edit builds a new list, so the state
                    // holder sees a new value and recomposes.
                    items(sentences.size, key = ItemsIndexedKeyLambda({ i, _ -> i }, sentences), contentType = ItemsIndexedContentTypeLambda(sentences)) { i ->
                        with(NodeEditSentenceItem(sentenceImagesS, imgPicker, sentencesS, pickTargetS, vidPicker)) { Content(i) }
                    }
                }
                if (tab == 2) {
                    // The option list shows for choice and branch types, and for any other type
                    // that already has options. Options are edited or removed here; none are added.
                    if (type == "choice" || type == "branch" || options.isNotEmpty()) {
                        item {
                            Text("选项 ${options.size}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        items(options.size) { i -> NodeEditOptionItem(i, optionsS, pickingRouteS) }
                    }
                    // This is the exact complement of the condition above, so either the option
                    // list or the single next row is shown, never both. A nextId hidden this way
                    // is still validated and saved.
                    if (type != "choice" && type != "branch" && options.isEmpty()) {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("下一节点：$nextId", fontSize = 12.sp, modifier = Modifier.weight(1f))
                                TextButton(onClick = { pickingRoute = "next" }) { Text("选目标") }
                            }
                        }
                    }
                    // The minigame fields show only for the minigame type. Their values are still
                    // validated and saved if the type is changed afterwards.
                    if (type == "minigame") {
                        item { with(NodeEditDialogItem(miniGameS, miniGameWinS, pickingRouteS, miniGameLoseS)) { Content() } }
                    }
                    item {
                        // The code field appears for every node type and is saved trimmed, or as
                        // null when blank.
                        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("代码") }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 12.sp))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // —— 保存/取消
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Closes through the caller without calling onSave; all local edits are dropped
                // with this composition.
                Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = Color(0xCCFFFFFF)), shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) { Text("取消") }
                // Validation runs against the current key set of StoryProject.nodes and collects
                // every problem before deciding whether to save or warn.
                Button(onClick = {
                    validateAndSaveNode(node, onSave, idS, titleS, typeS, imageS, sentencesS, sentenceImagesS,
                        optionsS, nextIdS, isEndingS, miniGameS, miniGameWinS, miniGameLoseS, codeS, warnS)
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xCCE98CA8)), shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) { Text("保存") }
            }
        }

        // —— 选目标节点
        val key = pickingRoute
        // key holds the route being chosen: "next", "win", "lose" or "option:i". The chooser
        // stays open while it is non-null.
        if (key != null) {
            // Keyed on the route, so the search text starts empty each time a different exit
            // is being chosen.
            var q by remember(key) { mutableStateOf("") }
            // Lists every node in the project, including the one being edited under its stored
            // id.
            val all = StoryProject.nodes.values.toList()
            // Tapping the dark backdrop closes the chooser with no change.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xAA000000))
                    .clickable { pickingRoute = null },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier
                        .fillMaxWidth(0.92f)
                        .fillMaxHeight(0.72f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFDF6F9))
                        .clickable(enabled = false) {}
                        .padding(12.dp)
                ) {
                    Text("选一个节点当目标", fontSize = 14.sp, color = Color(0xFF8A4A5A), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = q,
                        onValueChange = { q = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(fontSize = 12.sp),
                        placeholder = { Text("搜索 ID 或标题", fontSize = 12.sp) },
                        singleLine = true
                    )
                    Spacer(Modifier.height(6.dp))
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        // Matching ignores case and checks the id or the title; a blank query
                        // lists all nodes. E.g. "end" matches id "END_1" or title "Happy
                        // ending".
                        all.filter { q.isBlank() || it.id.contains(q, true) || it.title.contains(q, true) }.forEach { n ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Writes the chosen id into the state slot named by
                                        // key; an unknown key matches no branch and changes
                                        // nothing.
                                        applyPickedId(key, nextIdS, optionsS, miniGameWinS, miniGameLoseS, pickingRouteS, n)
                                        // The chooser closes after any pick, whether or not a
                                        // slot was written.
                                    }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(n.id, fontSize = 13.sp, color = Color(0xFF3A2530), fontWeight = FontWeight.Bold)
                                    Text(n.title + " ・ " + StoryProject.typeLabel(n.type), fontSize = 10.sp, color = Color(0x998A4A5A))
                                }
                                Text("选它", fontSize = 11.sp, color = Color(0xFFE5526E), fontWeight = FontWeight.Bold)
                            }
                        }
                        // Shown only when the project has no nodes at all, not when the search
                        // matches nothing.
                        if (all.isEmpty()) {
                            Text("项目里还没有别的节点", Modifier.padding(8.dp), fontSize = 11.sp, color = Color(0x998A4A5A))
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row {
                        // Clearing sets the slot to "". On save, next and the minigame routes
                        // become null, while an option keeps an empty target.
                        Button(onClick = {
                            pickRouteTarget(key, nextIdS, miniGameWinS, miniGameLoseS, optionsS, pickingRouteS)
                        }, colors = ButtonDefaults.buttonColors(containerColor = Color(0x33F44336)), shape = RoundedCornerShape(10.dp)) { Text("清空") }
                        Spacer(Modifier.width(8.dp))
                        // Closes without touching any route.
                        Button(onClick = { pickingRoute = null }, colors = ButtonDefaults.buttonColors(containerColor = Color(0x33E98CA8)), shape = RoundedCornerShape(10.dp)) { Text("取消") }
                    }
                }
            }
        }

        // —— 保存前的问题提示
        if (warn.isNotEmpty()) {
            // The warning overlay covers the panel until the user picks "go back and fix" or
            // "save anyway".
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xAA000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier
                        .fillMaxWidth(0.9f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFFF3F4))
                        .padding(14.dp)
                ) {
                    Text("保存前发现 ${warn.size} 个问题", fontSize = 14.sp, color = Color(0xFFC62828), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // At most 8 problems are listed, while the header counts all of them.
                    warn.take(8).forEach {
                        Text("· $it", fontSize = 11.sp, color = Color(0xFF5A2A3A), lineHeight = 16.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("建议「回去改」；确定要这样也可以「仍然保存」。", fontSize = 10.sp, color = Color(0x998A4A5A))
                    Spacer(Modifier.height(8.dp))
                    Row {
                        // Clearing warn hides the overlay and keeps every edit, so the user
                        // returns to the same state.
                        Button(onClick = { warn = emptyList() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8)), shape = RoundedCornerShape(10.dp)) { Text("回去改") }
                        Spacer(Modifier.width(8.dp))
                        // Builds the same node as the normal save path, without the checks.
                        Button(onClick = {
                            saveNode(node, onSave, warnS, idS, titleS, typeS, imageS, sentencesS, sentenceImagesS,
                                optionsS, nextIdS, isEndingS, miniGameS, miniGameWinS, miniGameLoseS, codeS)
                        }, colors = ButtonDefaults.buttonColors(containerColor = Color(0x66C62828)), shape = RoundedCornerShape(10.dp)) { Text("仍然保存") }
                    }
                }
            }
        }
    }
}

/*
 * Holds the node edit form's values in Compose MutableState holders, and every get/set helper
 * reads or writes only the holder passed to it. Sentence reordering and duplication change the
 * sentence list and the parallel per-sentence image list together. Before indexing, they pad the
 * image list with empty strings. Renaming a node rewrites references across the shared
 * StoryProject.nodes map and also records the count there. Choosing a type also sets the ending
 * flag.
 */


/**
 * Writing through a setter replaces the state's value, so Compose recomposes whatever reads that
 * holder.
 */
internal fun getTitle(title: MutableState<String>): String = title.value
internal fun setTitle(title: MutableState<String>, v: String) { title.value = v }

internal fun getId(id: MutableState<String>): String = id.value
internal fun setId(id: MutableState<String>, v: String) { id.value = v }

private fun getType(type: MutableState<String>): String = type.value
private fun setType(type: MutableState<String>, v: String) { type.value = v }

internal fun getImage(image: MutableState<String>): String = image.value
internal fun setImage(image: MutableState<String>, v: String) { image.value = v }

internal fun getSentences(sentences: MutableState<List<String>>): List<String> = sentences.value
internal fun setSentences(sentences: MutableState<List<String>>, v: List<String>) { sentences.value = v }

internal fun getOptions(options: MutableState<List<StoryProject.Option>>): List<StoryProject.Option> = options.value
internal fun setOptions(options: MutableState<List<StoryProject.Option>>, v: List<StoryProject.Option>) { options.value = v }

internal fun getNextId(nextId: MutableState<String>): String = nextId.value
internal fun setNextId(nextId: MutableState<String>, v: String) { nextId.value = v }

private fun getIsEnding(isEnding: MutableState<Boolean>): Boolean = isEnding.value
private fun setIsEnding(isEnding: MutableState<Boolean>, v: Boolean) { isEnding.value = v }

internal fun getMiniGame(miniGame: MutableState<String>): String = miniGame.value
internal fun setMiniGame(miniGame: MutableState<String>, v: String) { miniGame.value = v }

internal fun getMiniGameWin(miniGameWin: MutableState<String>): String = miniGameWin.value
internal fun setMiniGameWin(miniGameWin: MutableState<String>, v: String) { miniGameWin.value = v }

internal fun getMiniGameLose(miniGameLose: MutableState<String>): String = miniGameLose.value
internal fun setMiniGameLose(miniGameLose: MutableState<String>, v: String) { miniGameLose.value = v }

internal fun getCode(code: MutableState<String>): String = code.value
internal fun setCode(code: MutableState<String>, v: String) { code.value = v }

internal fun getSentenceImages(sentenceImages: MutableState<List<String>>): List<String> = sentenceImages.value
internal fun setSentenceImages(sentenceImages: MutableState<List<String>>, v: List<String>) { sentenceImages.value = v }

private fun getPickTarget(pickTarget: MutableState<Int>): Int = pickTarget.value
internal fun setPickTarget(pickTarget: MutableState<Int>, v: Int) { pickTarget.value = v }

private fun getPickingRoute(pickingRoute: MutableState<String?>): String? = pickingRoute.value
internal fun setPickingRoute(pickingRoute: MutableState<String?>, v: String?) { pickingRoute.value = v }

private fun getWarn(warn: MutableState<List<String>>): List<String> = warn.value
private fun setWarn(warn: MutableState<List<String>>, v: List<String>) { warn.value = v }

private fun getTab(tab: MutableState<Int>): Int = tab.value
private fun setTab(tab: MutableState<Int>, v: Int) { tab.value = v }

private fun getShowPaste(showPaste: MutableState<Boolean>): Boolean = showPaste.value
internal fun setShowPaste(showPaste: MutableState<Boolean>, v: Boolean) { showPaste.value = v }

private fun getBulk(bulk: MutableState<String>): String = bulk.value
private fun setBulk(bulk: MutableState<String>, v: String) { bulk.value = v }

/** Swaps or duplicates sentences while keeping the per-sentence images aligned. */
internal fun moveSentence(sentences: MutableState<List<String>>, sentenceImages: MutableState<List<String>>, i: Int, d: Int) {
    // The target index is i plus d, so i=2 with d=-1 swaps with index 1. If either index falls
    // outside the sentence list, nothing changes, so moving the first sentence up or the last one
    // down does nothing.
    val j = i + d
    if (i !in sentences.value.indices || j !in sentences.value.indices) return
    val l = sentences.value.toMutableList(); val t = l[i]; l[i] = l[j]; l[j] = t; sentences.value = l
    val im = sentenceImages.value.toMutableList()
    // Padding lets the swap index into the image list when it holds fewer entries than there are
    // sentences. For example, 3 sentences with 1 image pads the image list to 3, and sentences
    // without an image get an empty path.
    while (im.size < l.size) im.add("")
    val ti = im[i]; im[i] = im[j]; im[j] = ti; sentenceImages.value = im
}
internal fun dupSentence(sentences: MutableState<List<String>>, sentenceImages: MutableState<List<String>>, i: Int) {
    if (i !in sentences.value.indices) return
    // The copy goes in right after index i. The image list is then padded, and the image at i is
    // copied into i+1, so the duplicate carries the same image.
    val l = sentences.value.toMutableList(); l.add(i + 1, l[i]); sentences.value = l
    val im = sentenceImages.value.toMutableList()
    while (im.size < l.size) im.add("")
    im.add(i + 1, im.getOrElse(i) { "" }); sentenceImages.value = im
}

/** Rewrites every reference to oldId (options, next, mini-game results, the node key) to newId. */
private fun syncRefs(oldId: String, newId: String): Int {
    // When the ids are equal or the old id is blank, the map is left untouched and 0 is returned.
    if (oldId == newId || oldId.isBlank()) return 0; var n = 0
    // The loop works on a snapshot of the keys because it removes and inserts entries in the same
    // map.
    for (k in StoryProject.nodes.keys.toList()) { val nd = StoryProject.nodes[k] ?: continue
        var opts = ArrayList<StoryProject.Option>()
        for (o0 in nd.options) { var o = o0
            // Every matching field adds one to the count. A node whose option and next both point
            // to oldId adds 2.
            if (o.target == oldId) { o = o.copy(target = newId); n++ }; opts.add(o) }
        var x = nd.copy(options = opts)
        if (x.next == oldId) { x = x.copy(next = newId); n++ }
        if (x.miniGameWin == oldId) { x = x.copy(miniGameWin = newId); n++ }
        if (x.miniGameLose == oldId) { x = x.copy(miniGameLose = newId); n++ }
        // The renamed node moves to the newId key and keeps its rewritten fields. Any entry
        // already stored under newId is replaced.
        if (k == oldId) { StoryProject.nodes.remove(k); StoryProject.nodes[newId] = x }
        else StoryProject.nodes[k] = x } // 改指向的 id 次數
    // The count goes into shared StoryProject state as well as being returned to the caller.
    StoryProject.lastRenameRefs = n
    return n
}

/**
 * Only the selected tab index is stored, and nothing else in the form changes.
 */
private fun onTabSelected(i: Int, tab: MutableState<Int>) {
    setTab(tab, i)
}

/** 選類型時同步設定 isEnding（類型為 ending 時為 true）。 */
private fun onTypeSelected(t: String, type: MutableState<String>, isEnding: MutableState<Boolean>) {
    setType(type, t)
    // Only the exact type "ending" sets the flag. Any other type, such as "choice", clears it.
    setIsEnding(isEnding, t == "ending")
}

/*
 * Checks a node's edited fields against the project's existing node ids and collects every problem
 * as a message, instead of stopping at the first one. Only when no problems are found does it call
 * syncRefs with the old and new id and pass a cleaned copy of the node to onSave. When the user
 * picks a node elsewhere, applyPickedId writes that node's id into the field named by a route key
 * and then clears the pending route. Both functions read and write state only through MutableState
 * holders passed in by the caller.
 */


// Validates a node being edited, saves it when it is valid, and applies a picked node id
// to the win, lose, next or option target it belongs to.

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
    if (getId(id).isBlank()) bad += "节点 id 不能为空"
    if (getId(id).length > 40) bad += "节点 id 太长了（40 字以内就够了）"
    if (getId(id) != getId(id).trim()) bad += "节点 id 首尾不要留空格"
    if (getId(id).contains('"') || getId(id).contains('\\') || getId(id).contains('/') || getId(id).contains('\n')) bad += "节点 id 里不能有引号 / 斜杠 / 换行"
    // Keeping the node's own id is allowed. Only renaming to an id that another node already holds
    // is rejected.
    if (getId(id) != n.id && ids.contains(getId(id))) bad += "id「${getId(id)}」已经被别的节点占用了"
    // A target passes if it is blank (no link), equals the edited id (a self-loop), or is an
    // existing id. For example, renaming "a" to "b" with next set to "b" passes even though "b" is
    // not yet a key.
    fun checkTarget(label: String, v: String) { if (v.isNotBlank() && v != getId(id) && !ids.contains(v)) bad += "${label}指向的「$v」不存在（可能是打错了）" }
    checkTarget("下一节点", getNextId(nextId)); checkTarget("赢之后", getMiniGameWin(miniGameWin)); checkTarget("输之后", getMiniGameLose(miniGameLose))
    // Applies the same rule to each option, and the message numbers options from 1.
    getOptions(options).forEachIndexed { i, o -> if (o.target.isNotBlank() && o.target != getId(id) && !ids.contains(o.target)) bad += "选项${i + 1}的目标「${o.target}」不存在（可点右边「选」挑一个）" }
    // 选项要么整行空着（保存时丢掉），要么文本和目标都要填
    getOptions(options).forEachIndexed { i, o ->
        if (o.text.isNotBlank() && o.target.isBlank()) bad += "选项${i + 1}「${o.text.take(8)}」还没选跳到哪（玩家点了会卡住）"
        // A row with both text and target blank gets no message here; it is dropped at save
        // instead.
        if (o.text.isBlank() && o.target.isNotBlank()) bad += "选项${i + 1}没写文本（玩家只会看到一个空按钮）"
    }
    // An exit is any non-blank option target, next id, or mini-game win or lose target. A
    // mini-game name alone does not count.
    val hasExit = getOptions(options).any { it.target.isNotBlank() } || getNextId(nextId).isNotBlank() || getMiniGameWin(miniGameWin).isNotBlank() || getMiniGameLose(miniGameLose).isNotBlank()
    // Only nodes marked as endings may have no exit.
    if (!getIsEnding(isEnding) && !hasExit) bad += "这个节点没有出口（下一节点 / 选项 / 小游戏结果），也没标成「结局」—— 玩家走到这里就卡住"
    // On any failure the messages replace warn, and neither syncRefs nor onSave runs.
    if (bad.isNotEmpty()) { setWarn(warn, bad); return }
    // Runs after validation passes and before onSave, using the id from before the edit. The saved
    // copy keeps sentence images aligned with the kept sentences. For example, sentences ["x", "",
    // "y"] with images ["p", "q"] save as ["x", "y"] and ["p", ""], because index 2 has no image.
    syncRefs(n.id, getId(id))
    // 空字符串按「不写」存成 null
    onSave(n.copy(id = getId(id).trim().ifBlank { n.id }, title = getTitle(title), type = getType(type), image = getImage(image),
        sentences = getSentences(sentences).filter { it.isNotBlank() }, sentenceImages = getSentences(sentences).indices.filter { getSentences(sentences)[it].isNotBlank() }.map { getSentenceImages(sentenceImages).getOrElse(it) { "" } },
        options = getOptions(options).filter { it.text.isNotBlank() || it.target.isNotBlank() },
        next = getNextId(nextId).ifBlank { null }, isEnding = getIsEnding(isEnding),
        miniGame = getMiniGame(miniGame).ifBlank { null }, miniGameWin = getMiniGameWin(miniGameWin).ifBlank { null }, miniGameLose = getMiniGameLose(miniGameLose).ifBlank { null }, code = getCode(code).ifBlank { null }))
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

/*
 * Turns the node editor's per-field Compose states back into a StoryProject.Node, and provides
 * small editor helpers. saveNode reads every field state, drops blank entries or stores them as
 * null, and hands a copied node to onSave. It passes the untrimmed edit-field id to syncRefs
 * before choosing the final id. pickRouteTarget empties one route slot, chosen by a string key,
 * and always ends the picking mode. Field is a labelled single-line text input for plain string
 * values.
 */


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
        next = nextIdS.value.takeIf { it.isNotBlank() },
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
