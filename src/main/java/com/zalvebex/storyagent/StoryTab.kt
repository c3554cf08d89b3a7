/*
 * The story tab: a bar over the node canvas or the sentence flow. The bar switches, makes, imports,
 * exports and writes stories, undoes the last edit and checks the story. StoryProject.nodes is a
 * plain map, so every edit bumps storyRev, which makes the canvas and the flow read it again, and
 * saves the working copy (StoryTabs.curDir) so it survives a restart. The node editor is drawn by
 * StoryApp's overlays from editingNode.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 剧本改动计数：StoryProject.nodes 是普通 map，改完 +1 让画布 / 句子流重读 */
val storyRev = mutableStateOf(0)
/** 正在编辑的节点（StoryApp 的浮层画 NodeEditDialog），null = 没在编辑 */
val editingNode: MutableState<StoryProject.Node?> = mutableStateOf(null)
// 打开编辑器时的快照：保存时才进撤销栈
private var editBase = ""

/** 改完：存进工作区 current，界面重读 */
internal fun storyChanged(ctx: Context) {
    // Saves before bumping storyRev, so the working copy is already written when the canvas and
    // the flow read the nodes again.
    StoryProject.saveToDir(StoryTabs.curDir(ctx))
    storyRev.value++
}

/**
 * The snapshot is taken on opening, so a cancelled edit pushes nothing onto UndoStack. An id
 * missing from nodes sets editingNode to null, so no editor shows.
 */
private fun openEditor(id: String) {
    editBase = StoryProject.projectJson()
    editingNode.value = StoryProject.nodes[id]
}

/** 编辑器保存：改 id 时 syncRefs 已把旧 key 挪走，这里放进新节点 */
internal fun saveEditedNode(ctx: Context, saved: StoryProject.Node) {
    // Pushes the snapshot from the last openEditor call, so one undo reverts the whole edit
    // session, not single keystrokes.
    UndoStack.push(editBase)
    StoryProject.nodes[saved.id] = saved
    // Cleared before storyChanged, so the overlay closes in the same recomposition that shows the
    // saved node.
    editingNode.value = null
    storyChanged(ctx)
}

/** 拉线：选择 / 分支加一个选项，小游戏先填赢再填输，其他当下一节点 */
private fun link(from: String, to: String) {
    // A missing source node leaves the map unchanged. The onLink caller has already pushed an undo
    // snapshot and still calls storyChanged.
    val n = StoryProject.nodes[from] ?: return
    // Each choice or branch link adds one more option with empty text, even to a target that is
    // already linked. On a minigame the first link sets miniGameWin, and every later link
    // overwrites miniGameLose. Every other type gets its next replaced.
    StoryProject.nodes[from] = when (n.type) {
        "choice", "branch" -> n.copy(options = n.options + StoryProject.Option("", to))
        "minigame" -> if (n.miniGameWin == null) n.copy(miniGameWin = to) else n.copy(miniGameLose = to)
        else -> n.copy(next = to)
    }
}

/** 换了一本：别的剧本的快照不能撤销进来 */
private fun switched() {
    // Pops until empty, so no snapshot of the previous story can be loaded over the new one.
    while (UndoStack.pop() != null) Unit
    storyRev.value++
}

/** 新建一本空剧本并切过去；还没绑定剧本时，给正在画的这本起名 */
private fun newStory(ctx: Context, name: String) {
    // keep holds the story now on screen, which is loaded back after create.
    val keep = StoryProject.projectJson()
    val bound = StoryTabs.lastBound(ctx) != null
    // A bound story is cleared so the new one starts empty. With nothing bound, the nodes on the
    // canvas stay and go into the new story under the given name.
    if (bound) { StoryProject.nodes.clear(); StoryProject.styleNote = "" }
    val n = StoryTabs.create(ctx, name)
    // Restores the previous story in memory before bind, so only create saw the emptied project.
    if (bound) StoryProject.loadJsonText(keep)
    StoryTabs.bind(ctx, n)
}

/** 导入：JSON 或图包 ZIP → 一本新剧本并切过去。返回错误信息，null = 成功 */
private fun importStory(ctx: Context, uri: Uri): String? {
    // Same keep / create / restore / bind order as newStory, with the project read from the URI
    // taking the place of the empty one.
    val keep = StoryProject.projectJson()
    // A non-null result is an error text and is returned as it is. create and bind are then
    // skipped.
    ProjectIo.readFromUriSmart(ctx, uri)?.let { return it }
    // The name is the last path segment without folders and the last extension:
    // "Download/my.story.json" becomes "my.story". A blank result falls back to nowName().
    val n = StoryTabs.create(ctx, (uri.lastPathSegment ?: "").substringAfterLast('/').substringBeforeLast('.').ifBlank { StoryTabs.nowName() })
    StoryProject.loadJsonText(keep)
    StoryTabs.bind(ctx, n)
    return null
}

/**
 * Keeps the selection, the view mode, the dialogs and the messages in local state, and the story
 * itself in the StoryProject singleton. Every edit path pushes an undo snapshot before it changes
 * the map and calls storyChanged after.
 */
@Composable
fun StoryTab() {
    val ctx = LocalContext.current
    // Reading storyRev.value subscribes this composable, and remember(rev) takes a new copy of the
    // node list only when the revision changes.
    val rev = storyRev.value
    val nodes = remember(rev) { StoryProject.nodes.values.toList() }
    // sel can outlive its node after an undo or a switch. The 编辑 chip checks that it still exists.
    var sel by remember { mutableStateOf<String?>(null) }
    var sentenceFlow by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // The title also chooses the action: 另存为 saves a copy, and any other title makes a new story.
    var naming by remember { mutableStateOf<String?>(null) }   // 起名弹窗：＋新建 / 另存为
    var name by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var problems by remember { mutableStateOf<List<String>?>(null) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) { msg = importStory(ctx, uri) ?: "已导入"; sel = null; switched() }
    }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        if (uri != null) msg = ProjectIo.writeToUriSmart(ctx, uri) ?: "已导出"
    }

    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box {
                WUi.WChip("剧本：" + (StoryTabs.lastBound(ctx) ?: "未命名") + " ▾", active = true) { menu = true }
                DropdownMenu(menu, { menu = false }) {
                    StoryTabs.list(ctx).forEach { n ->
                        DropdownMenuItem({ Text(n) }, { menu = false; sel = null; if (!StoryTabs.bind(ctx, n)) msg = "读不出「$n」"; switched() })
                    }
                }
            }
            WUi.WChip("＋新建") { name = StoryTabs.nowName(); naming = "＋新建" }
            WUi.WChip("另存为") { name = StoryTabs.nowName(); naming = "另存为" }
            WUi.WChip("导入 JSON/ZIP") { importer.launch(arrayOf("application/json", "application/zip")) }
            WUi.WChip("导出") {
                // ifEmpty { null } hides the panel when nothing is wrong, while 体检 shows an empty
                // list as "没发现问题".
                problems = StoryProject.validate().ifEmpty { null }
                // A .zip name is offered when the story has local images and a .json name when it
                // has none. The export starts even when validation found problems.
                exporter.launch((StoryTabs.lastBound(ctx) ?: StoryTabs.nowName()) + if (ProjectIo.hasLocalImages()) ".zip" else ".json")
            }
            WUi.WChip("写入游戏") {
                problems = StoryProject.validate().ifEmpty { null }
                // writeShared returns an error text or null, and null shows the path of the
                // written file.
                msg = ProjectIo.writeShared() ?: ("已写入 " + ProjectIo.projectFile().absolutePath)
            }
            WUi.WChip("节点流", active = !sentenceFlow) { sentenceFlow = false }
            WUi.WChip("句子流", active = sentenceFlow) { sentenceFlow = true }
            WUi.WChip("↩ 撤销") {
                // Pops before loading. If loadJsonText fails, that snapshot is gone and the
                // "nothing to undo" text is shown.
                val json = UndoStack.pop()
                if (json != null && StoryProject.loadJsonText(json)) { storyChanged(ctx); msg = "已撤销上一次改动" } else msg = "没有可撤销的改动了"
            }
            WUi.WChip("🩺 体检") { problems = StoryProject.validate() }
            // The chip shows only while the selected id is still a key of nodes.
            sel?.takeIf { it in StoryProject.nodes }?.let { id -> WUi.WChip("编辑") { openEditor(id) } }
        }
        msg?.let { Text(it, color = W.ink2, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 12.dp).clickable { msg = null }) }
        problems?.let { ps ->
            // 体检报告：点一下收起
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp).clip(RoundedCornerShape(10.dp))
                .background(W.danger.copy(alpha = 0.15f)).clickable { problems = null }.padding(8.dp)) {
                Text(if (ps.isEmpty()) "🩺 没发现问题" else "🩺 发现 ${ps.size} 个问题", color = if (ps.isEmpty()) W.ok else W.danger, fontSize = 12.sp)
                ps.forEach { Text("· $it", color = W.ink, fontSize = 11.sp) }
            }
        }
        // weight(1f) gives the canvas or the flow all the height left under the bar, the message
        // and the report.
        val m = Modifier.weight(1f).fillMaxWidth().padding(8.dp)
        if (sentenceFlow) SentenceFlow(nodes, sel, { sel = it }, m)
        else NodeCanvas(
            nodes, sel,
            onNodeClick = { sel = it },
            onNodeMove = { id, x, y -> StoryProject.nodes[id]?.let { StoryProject.nodes[id] = it.copy(x = x, y = y); storyChanged(ctx) } },
            onNodeDragStart = { UndoStack.push(StoryProject.projectJson()) },
            onCanvasClick = { sel = null },
            onNodeDoubleTap = { openEditor(it) },
            onCanvasDoubleTap = { x, y ->
                UndoStack.push(StoryProject.projectJson())
                val id = generateSequence(1) { it + 1 }.map { "S$it" }.first { it !in StoryProject.nodes }
                StoryProject.nodes[id] = StoryProject.Node(id, "", x = x, y = y)
                sel = id; storyChanged(ctx)
            },
            onLink = { a, b -> UndoStack.push(StoryProject.projectJson()); link(a, b); storyChanged(ctx) },
            modifier = m,
        )
    }
    // Confirming 另存为 shows the name returned by saveAsNew. ＋新建 makes and binds the new story, then
    // clears the selection and the undo stack.
    naming?.let { title ->
        AlertDialog(
            onDismissRequest = { naming = null },
            title = { Text(title) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = {
                TextButton({
                    if (title == "另存为") msg = "已另存为「" + StoryTabs.saveAsNew(ctx, name) + "」"
                    else { newStory(ctx, name); sel = null; switched() }
                    naming = null
                }) { Text("确定") }
            },
            dismissButton = { TextButton({ naming = null }) { Text("取消") } },
        )
    }
}
