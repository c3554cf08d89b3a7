/*
 * Full-screen editor for one story node, shown as a scrim with a centred panel rather than a
 * window. Every field of the incoming node is copied into local remembered state and edited across
 * three tabs. The image/video pickers and the target-node chooser write back into that same state,
 * and pickTarget or pickingRoute records which slot the next result fills. Save checks that every
 * route names a key in StoryProject.nodes and that a non-ending node has an exit; any problems
 * open a warning overlay, from which the user can go back or save anyway. The project itself is
 * never written here, and only onSave receives the rebuilt copy.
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
    // node over unchanged.
    var id by remember { mutableStateOf(node.id) }
    var title by remember { mutableStateOf(node.title) }
    var type by remember { mutableStateOf(node.type) }
    var image by remember { mutableStateOf(node.image) }
    var sentences by remember { mutableStateOf(node.sentences) }
    var options by remember { mutableStateOf(node.options) }
    // Nullable fields (next, miniGame, miniGameWin, miniGameLose, code) are edited as plain
    // strings with "" standing for null, and are turned back to null on save through
    // trim().ifEmpty.
    var nextId by remember { mutableStateOf(node.next ?: "") }
    var isEnding by remember { mutableStateOf(node.isEnding) }
    var miniGame by remember { mutableStateOf(node.miniGame ?: "") }
    var miniGameWin by remember { mutableStateOf(node.miniGameWin ?: "") }
    var miniGameLose by remember { mutableStateOf(node.miniGameLose ?: "") }
    var code by remember { mutableStateOf(node.code ?: "") }
    // 每句台词各自的配图
    var sentenceImages by remember { mutableStateOf(node.sentenceImages) }
    // The picker callbacks pass this context to importUri.
    val ctx = LocalContext.current
    // 选图/选视频的目标：-1=主图，>=0=第N句台词的配图
    var pickTarget by remember { mutableStateOf(-1) }
    // 正在给哪个出口选目标节点（next / win / lose / opt:序号）；null=没在选
    var pickingRoute by remember { mutableStateOf<String?>(null) }

    // Validation messages from the last save attempt; a non-empty list is what shows the warning
    // overlay at the bottom of the panel.
    var warn by remember { mutableStateOf(listOf<String>()) }

    // 标签：0基础 1台词 2出口·高级
    var tab by remember { mutableStateOf(0) }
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
            // the buttons. The picker and warning overlays are also drawn inside it, after the
            // buttons.
            Text("编辑节点", fontSize = 17.sp, color = Color(0xFFE98CA8), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))

            // —— 节点类型
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Picking "ending" also sets isEnding to true, but picking any other type never
                // clears it, so isEnding stays true once set here or when it came in true on node.
                listOf("story" to "剧情", "choice" to "选择", "branch" to "分支", "minigame" to "小游戏", "ending" to "结局").forEach { (t, label) ->
                    val sel = type == t
                    Box(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(9.dp))
                            .background(if (sel) Color(0xE6E98CA8) else Color(0x33E98CA8))
                            .clickable { type = t; if (t == "ending") isEnding = true }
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
                            .clickable { tab = i }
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
                    item {
                        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Shows the stored value from importUri as is, not a preview.
                            Text("主图：$image", fontSize = 11.sp, color = Color(0xFF8A4A5A), modifier = Modifier.weight(1f))
                            TextButton(onClick = { pickTarget = -1; imgPicker.launch("image/*") }) { Text("选图") }
                            TextButton(onClick = { pickTarget = -1; vidPicker.launch("video/*") }) { Text("选视频") }
                        }
                    }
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
                    // Each edit builds a new list with index i replaced, so the state holder sees
                    // a new value and recomposes.
                    items(sentences.size) { i ->
                        Column(Modifier.padding(top = 6.dp)) {
                            OutlinedTextField(
                                value = sentences[i],
                                onValueChange = { v -> sentences = sentences.toMutableList().also { it[i] = v } },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(fontSize = 12.sp)
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // sentenceImages can be shorter than sentences, so a missing index
                                // shows as empty text instead of throwing.
                                Text(sentenceImages.getOrNull(i).orEmpty(), fontSize = 10.sp, color = Color(0x998A4A5A), modifier = Modifier.weight(1f))
                                TextButton(onClick = { pickTarget = i; imgPicker.launch("image/*") }) { Text("配图") }
                                TextButton(onClick = { pickTarget = i; vidPicker.launch("video/*") }) { Text("视频") }
                            }
                        }
                    }
                }
                if (tab == 2) {
                    // The option list shows for choice and branch types, and for any other type
                    // that already has options. Options are edited in place here; none are added
                    // or removed.
                    if (type == "choice" || type == "branch" || options.isNotEmpty()) {
                        item {
                            Text("选项 ${options.size}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        items(options.size) { i ->
                            val o = options[i]
                            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = o.text,
                                    onValueChange = { v -> options = options.toMutableList().also { it[i] = it[i].copy(text = v) } },
                                    modifier = Modifier.weight(1f),
                                    textStyle = TextStyle(fontSize = 12.sp)
                                )
                                // The button shows the current target id, or a prompt when it is
                                // empty. It opens the chooser with an "opt:i" key, which the
                                // chooser parses back to index i.
                                TextButton(onClick = { pickingRoute = "opt:$i" }) { Text(o.next.ifEmpty { "选目标" }) }
                            }
                        }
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
                        item {
                            Column {
                                OutlinedTextField(value = miniGame, onValueChange = { miniGame = it }, label = { Text("小游戏") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("赢：$miniGameWin", fontSize = 12.sp, modifier = Modifier.weight(1f))
                                    TextButton(onClick = { pickingRoute = "win" }) { Text("选目标") }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("输：$miniGameLose", fontSize = 12.sp, modifier = Modifier.weight(1f))
                                    TextButton(onClick = { pickingRoute = "lose" }) { Text("选目标") }
                                }
                            }
                        }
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
                    val ids = StoryProject.nodes.keys
                    val problems = mutableListOf<String>()
                    if (id.isBlank()) problems.add("节点ID 为空")
                    val nn = nextId.trim()
                    if (nn.isNotEmpty() && nn !in ids) problems.add("下一节点「$nn」不存在")
                    val mgw = miniGameWin.trim()
                    if (mgw.isNotEmpty() && mgw !in ids) problems.add("小游戏赢的去向「$mgw」不存在")
                    val mgl = miniGameLose.trim()
                    if (mgl.isNotEmpty() && mgl !in ids) problems.add("小游戏输的去向「$mgl」不存在")
                    options.forEach { o ->
                        val t = o.next.trim()
                        // An option with an empty target passes validation.
                        if (t.isNotEmpty() && t !in ids) problems.add("选项「${o.text}」的目标「$t」不存在")
                    }
                    if (!isEnding && nn.isEmpty() && options.isEmpty()) problems.add("不是结局却没有出口")
                    if (problems.isNotEmpty()) {
                        // Any problem replaces the whole warning list and blocks this save; the
                        // user must choose in the overlay.
                        warn = problems
                    } else {
                        // On save, blank lines are dropped, and options with empty text are
                        // dropped after their targets are trimmed. Empty strings become null,
                        // while id and title are passed untrimmed.
                        onSave(node.copy(
                            id = id, title = title,
                            type = type,
                            image = image,
                            sentences = sentences.filter { it.isNotBlank() },
                            sentenceImages = sentenceImages,
                            options = options.map { it.copy(next = it.next.trim()) }.filter { it.text.isNotEmpty() },
                            next = nn.ifEmpty { null }, isEnding = isEnding,
                            miniGame = miniGame.trim().ifEmpty { null },
                            miniGameWin = mgw.ifEmpty { null },
                            miniGameLose = mgl.ifEmpty { null },
                            code = code.trim().ifEmpty { null }
                        ))
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xCCE98CA8)), shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f)) { Text("保存") }
            }

            // —— 选目标节点
            val key = pickingRoute
            // key holds the route being chosen: "next", "win", "lose" or "opt:i". The chooser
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
                                            when {
                                                key == "next" -> nextId = n.id
                                                key == "win" -> miniGameWin = n.id
                                                key == "lose" -> miniGameLose = n.id
                                                key.startsWith("opt:") -> {
                                                    // The index is parsed back from "opt:i" and used
                                                    // only when it is a valid option index; otherwise
                                                    // the pick is ignored.
                                                    val i = key.removePrefix("opt:").toIntOrNull()
                                                    if (i != null && i in options.indices) options = options.toMutableList().also { it[i] = it[i].copy(next = n.id) }
                                                }
                                            }
                                            // The chooser closes after any pick, whether or not a
                                            // slot was written.
                                            pickingRoute = null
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
                                when {
                                    key == "next" -> nextId = ""
                                    key == "win" -> miniGameWin = ""
                                    key == "lose" -> miniGameLose = ""
                                    key.startsWith("opt:") -> {
                                        val i = key.removePrefix("opt:").toIntOrNull()
                                        if (i != null && i in options.indices) options = options.toMutableList().also { it[i] = it[i].copy(next = "") }
                                    }
                                }
                                pickingRoute = null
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
                            // Builds the same node as the normal save path but recomputes each
                            // trimmed route from the current state, since the locals from the
                            // validation lambda are out of scope here.
                            Button(onClick = {
                                warn = emptyList()
                                onSave(node.copy(
                                    id = id, title = title,
                                    type = type,
                                    image = image,
                                    sentences = sentences.filter { it.isNotBlank() },
                                    sentenceImages = sentenceImages,
                                    options = options.map { it.copy(next = it.next.trim()) }.filter { it.text.isNotEmpty() },
                                    next = nextId.trim().ifEmpty { null }, isEnding = isEnding,
                                    miniGame = miniGame.trim().ifEmpty { null },
                                    miniGameWin = miniGameWin.trim().ifEmpty { null },
                                    miniGameLose = miniGameLose.trim().ifEmpty { null },
                                    code = code.trim().ifEmpty { null }
                                ))
                            }, colors = ButtonDefaults.buttonColors(containerColor = Color(0x66C62828)), shape = RoundedCornerShape(10.dp)) { Text("仍然保存") }
                        }
                    }
                }
            }
        }
    }
}
