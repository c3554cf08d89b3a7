/*
 * Exercises the story tab on a fixed-size headless host: building nodes on the canvas with pointer
 * events, the node editor, the sentence flow, undo and checks, switching stories, and export,
 * import and writing to the game. Tests seed StoryProject.nodes and save them to the current story
 * directory before launch, then read project.json back to verify what the UI saved. Setup clears
 * the nodes and the undo stack and installs the host factory; teardown restores it and removes the
 * project root together with its emptied parents.
 */
package com.zalvebex.storyagent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import composestub.ComposeHosts
import composestub.HeadlessHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import com.zalvebex.storyagent.StoryProject.Node
import com.zalvebex.storyagent.StoryProject.Option

/** The story tab (issue 4): canvas, editor, sentence flow, undo, check, story switching, export/import. */
class StoryTabTest : AppTest() {
    /**
     * Saved so teardown can restore the factory other tests use.
     */
    private val factory = ComposeHosts.factory

    @Before fun freshStory() {
        StoryProject.nodes.clear(); StoryProject.styleNote = ""
        // Drains the shared undo stack, so no edit from an earlier test can be undone here.
        while (UndoStack.pop() != null) Unit
        editingNode.value = null
        // A fixed 720×1280 host at density 1.5 keeps the pixel offsets used below landing on the
        // same canvas spots.
        ComposeHosts.factory = { HeadlessHost(720, 1280, 1.5f) }
    }

    @After fun removeShared() {
        ComposeHosts.factory = factory
        ProjectIo.rootDir().deleteRecursively()
        var d = ProjectIo.rootDir().parentFile
        // delete fails on a non-empty directory, which stops the upward walk at the first parent
        // still holding something.
        while (d != null && d.path != "/" && d.delete()) d = d.parentFile
    }

    private fun open(vararg seed: Node): HeadlessHost {
        seed.forEach { StoryProject.nodes[it.id] = it }
        // Saved before launch so the tab loads the seeded nodes from disk.
        StoryProject.saveToDir(StoryTabs.curDir(app))
        return launch().apply { waitText("剧情"); clickText("剧情") }
    }

    private fun saved(): Map<String, JSONObject> {
        val a = JSONObject(File(StoryTabs.curDir(app), "project.json").readText()).getJSONArray("nodes")
        return (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("id") }
    }

    private fun HeadlessHost.at(text: String): Offset = (findByText(text) ?: error("no '$text' in ${texts()}")).boundsInRoot.center

    /** An empty spot on the canvas, above the zoom bar. */
    private fun HeadlessHost.blank(dx: Float = 0f) = at("−") + Offset(dx - 60f, -260f)

    private fun HeadlessHost.tap(p: Offset, times: Int = 1) {
        // A Move first sets the pointer position; times = 2 gives a double tap.
        scene.sendPointerEvent(PointerEventType.Move, p)
        repeat(times) { scene.sendPointerEvent(PointerEventType.Press, p); scene.sendPointerEvent(PointerEventType.Release, p) }
        settle()
    }

    private fun HeadlessHost.drag(from: Offset, to: Offset) {
        scene.sendPointerEvent(PointerEventType.Move, from)
        scene.sendPointerEvent(PointerEventType.Press, from)
        // Five intermediate moves, so the canvas sees a drag rather than a jump.
        for (i in 1..5) scene.sendPointerEvent(PointerEventType.Move, from + (to - from) * (i / 5f))
        scene.sendPointerEvent(PointerEventType.Release, to)
        settle()
    }

    /** Types into the text field that shows [shown] (its value, label or placeholder); null = the last field. */
    private fun HeadlessHost.type(shown: String?, text: String) {
        // The last match wins; the walk below climbs to the ancestor that accepts text.
        var n: SemanticsNode? = allNodes().lastOrNull {
            if (shown == null) it.config.getOrNull(SemanticsActions.SetText) != null
            else textOf(it) == shown || it.config.getOrNull(SemanticsProperties.EditableText)?.text == shown
        } ?: error("no field '$shown' in ${texts()}")
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        setText(n!!, text)
    }

    /** Answers the picker the app just launched with [file]. */
    private fun HeadlessHost.answer(action: String, file: File) {
        val a = controller!!.get()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    @Test fun buildAStoryOnTheCanvas() {
        val host = open()
        val s1 = host.blank(-300f) - Offset(0f, 500f)
        // Double taps on empty canvas create S1, S2 and S3 in order.
        host.tap(s1, 2)
        host.tap(s1 + Offset(0f, 250f), 2)
        host.tap(s1 + Offset(330f, 250f), 2)
        assertEquals(listOf("S1", "S2", "S3"), StoryProject.nodes.keys.toList())
        val y2 = saved().getValue("S2").getDouble("y")
        host.drag(host.at("S2"), host.at("S2") + Offset(0f, 60f))
        // A 60 px drag at density 1.5 is 40 dp, so the saved y grows by 40.
        assertEquals(y2 + 40, saved().getValue("S2").getDouble("y"), 0.5)

        host.tap(host.at("S1"), 2)
        host.clickText("选择"); host.clickText("台词 0"); host.clickText("批量粘贴")
        host.type("一行一句", "雨夜\n地铁")
        host.clickText("导入 2 句")
        host.clickText("图")
        // These bytes are not a decodable image; the later check only needs them copied unchanged.
        val png = File(app.cacheDir, "rain.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        host.answer(Intent.ACTION_GET_CONTENT, png)
        host.clickText("保存")
        // The save warns about one problem first; choosing to save anyway proceeds.
        host.assertText("保存前发现 1 个问题")
        host.clickText("仍然保存")

        // The "→" handle nearest S1 belongs to S1, and dragging it onto S2 creates the link.
        val handle = host.allNodes().filter { host.textOf(it) == "→" }.minBy { (it.boundsInRoot.center - host.at("S1")).getDistance() }
        host.drag(handle.boundsInRoot.center, host.at("S2"))
        host.tap(host.at("S1"), 2)
        host.clickText("出口·高级")
        host.type("选项文本", "去地铁")
        host.clickText("选")
        host.clickText("S3")
        host.clickText("保存")
        // A successful save closes the editor.
        assertNull(editingNode.value)
        host.assertText("2句 ・ 1选项")

        val n1 = saved().getValue("S1")
        assertEquals("choice", n1.getString("type"))
        assertEquals("[\"雨夜\",\"地铁\"]", n1.getJSONArray("sentences").toString())
        val img = n1.getJSONArray("sentenceImages").getString(0)
        // The picked file is copied into images/ under an img_ name with the same bytes.
        assertTrue(img, img.startsWith("images/img_") && Images.local(img)!!.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertEquals("去地铁", n1.getJSONArray("options").getJSONObject(0).getString("text"))
        assertEquals("S3", n1.getJSONArray("options").getJSONObject(0).getString("target"))
    }

    @Test fun theEditorRefusesAMissingTargetAndARenameMovesTheLinks() {
        val host = open(
            Node("S1", "开场", "choice", sentences = listOf("a"), options = listOf(Option("走", "S2"))),
            Node("S2", "车站", "ending", y = 200f, sentences = listOf("b"), isEnding = true),
            Node("S3", "小游戏", "minigame", x = 200f, sentences = listOf("c"), miniGame = "EXAM", miniGameWin = "S2", next = "S2"),
        )
        host.tap(host.at("S1"), 2)
        host.clickText("出口·高级")
        // The field showing "S2" is the option target; S9 names no node, so saving is refused.
        host.type("S2", "S9")
        host.clickText("保存")
        host.assertText("保存前发现 1 个问题")
        host.assertText("· 选项1的目标「S9」不存在（可点右边「选」挑一个）")
        host.clickText("回去改"); host.clickText("取消")
        // Cancelling discards the edit and leaves the target at S2.
        assertEquals("S2", StoryProject.nodes.getValue("S1").options[0].target)

        host.tap(host.at("S2"), 2)
        // In S2's own editor the field showing "S2" is its id, so this renames the node.
        host.type("S2", "S2b")
        host.clickText("保存")
        host.assertText("S2b")
        val s = saved()
        // The renamed node moves to the end of the saved order.
        assertEquals(listOf("S1", "S3", "S2b"), s.keys.toList())
        assertEquals("S2b", s.getValue("S1").getJSONArray("options").getJSONObject(0).getString("target"))
        assertEquals("S2b", s.getValue("S3").getString("next"))
        assertEquals("S2b", s.getValue("S3").getString("miniGameWin"))
        // Three references were rewritten: S1's option target plus S3's next and miniGameWin.
        assertEquals(3, StoryProject.lastRenameRefs)
    }

    @Test fun theSentenceFlowFollowsAnOption() {
        val host = open(
            Node("S1", "站台", sentences = listOf("雨夜的地铁站", "末班车进站"), options = listOf(Option("上车", "S2"))),
            Node("S2", "车厢", sentences = listOf("车厢里只有你")),
        )
        host.clickText("句子流")
        host.assertText("末班车进站")
        assertNull(host.findByText("车厢里只有你"))
        // Choosing the option replaces S1's sentences with S2's.
        host.clickText("上车")
        host.assertText("车厢里只有你")
        assertNull(host.findByText("末班车进站"))
    }

    @Test fun undoTheLastEditAndCheckTheStory() {
        val host = open(Node("S1", "起点", sentences = listOf("a"), next = "S9"), Node("S3", "孤岛", y = 200f, sentences = listOf("b")))
        // With S1 and S3 present, the double tap creates S2, filling the gap.
        host.tap(host.blank(), 2)
        assertTrue(saved().containsKey("S2"))
        host.clickText("↩ 撤销")
        assertEquals(setOf("S1", "S3"), saved().keys)
        assertNull(host.findByText("S2"))
        host.clickText("🩺 体检")
        host.assertText("🩺 发现 2 个问题")
        host.assertText("· S1 的下一节点 S9 不存在")
        host.assertText("· 有 1 个节点从起点到不了（死路）：S3")
        host.clickText("↩ 撤销")
        // Only one edit was recorded, so a second undo reports nothing left.
        host.assertText("没有可撤销的改动了")
    }

    @Test fun storiesKeepTheirEditsAcrossSwitchesAndARestart() {
        var host = open()
        // Creates a story with the given name, which then becomes the current one.
        fun name(n: String) { host.clickText("＋新建"); host.type(null, n); host.clickText("确定") }
        name("甲")
        host.tap(host.blank(), 2)
        name("乙")
        host.assertText("剧本：乙 ▾")
        assertNull(host.findByText("S1"))
        host.tap(host.blank(), 2); host.tap(host.blank(-330f), 2)
        host.clickText("剧本：乙 ▾"); host.clickText("甲")
        host.assertText("S1"); assertNull(host.findByText("S2"))
        host.clickText("剧本：甲 ▾"); host.clickText("乙")
        host.assertText("S2")
        host.clickText("另存为"); host.type(null, "丙"); host.clickText("确定")
        assertEquals(listOf("丙", "乙", "甲"), StoryTabs.list(app))

        // Destroying the activity and clearing the nodes means the relaunch must reopen the last
        // story from disk.
        controller!!.pause().stop().destroy()
        StoryProject.nodes.clear()
        host = launch().apply { waitText("剧情"); clickText("剧情") }
        host.assertText("剧本：乙 ▾"); host.assertText("S2")
        host.clickText("剧本：乙 ▾"); host.clickText("甲")
        host.assertText("S1"); assertNull(host.findByText("S2"))
    }

    @Test fun exportImportAndWriteToTheGame() {
        val png = File(app.cacheDir, "rain.png").apply { writeBytes(byteArrayOf(7, 7, 7)) }
        val host = open(Node("S1", "雨", "ending", image = png.absolutePath, sentences = listOf("a"), isEnding = true))
        host.clickText("写入游戏")
        host.assertText("已写入 " + ProjectIo.projectFile().absolutePath)
        assertTrue(ProjectIo.projectFile().readText().contains("\"S1\""))
        assertTrue(File(ProjectIo.imagesDir(), "rain.png").readBytes().contentEquals(png.readBytes()))
        // The root is removed so the export cannot lean on the files just written.
        ProjectIo.rootDir().deleteRecursively()

        val pack = File(app.cacheDir, "pack.zip")
        host.clickText("导出")
        host.answer(Intent.ACTION_CREATE_DOCUMENT, pack)
        host.assertText("已导出")
        ZipFile(pack).use { z ->
            assertEquals(setOf("project.json", "images/rain.png"), z.entries().toList().map { it.name }.toSet())
            val json = z.getInputStream(z.getEntry("project.json")).readBytes().toString(Charsets.UTF_8)
            assertEquals("images/rain.png", JSONObject(json).getJSONArray("nodes").getJSONObject(0).getString("image"))
        }

        host.clickText("导入 JSON/ZIP")
        host.answer(Intent.ACTION_OPEN_DOCUMENT, pack)
        // The imported story takes the zip's file name and is the only story listed.
        host.assertText("剧本：pack ▾")
        assertEquals(listOf("pack"), StoryTabs.list(app))
        assertEquals("images/rain.png", saved().getValue("S1").getString("image"))
        assertTrue(Images.local("images/rain.png")!!.readBytes().contentEquals(png.readBytes()))
    }

    @Test fun validateReportsEachKindOfProblem() {
        // An empty project reports only that it is empty.
        assertEquals(listOf("项目为空"), StoryProject.validate())
        File(ProjectIo.imagesDir(), "ok.png").apply { parentFile!!.mkdirs(); writeText("x") }
        listOf(
            Node("S1", "a", sentences = listOf("x"), options = listOf(Option("走", "X")), next = "Y", image = "images/ok.png"),
            Node("S2", "b", miniGame = "EXAM", miniGameWin = "Z", miniGameLose = "S1", sentenceImages = listOf("images/gone.png")),
            Node("S3", "c"),
        ).forEach { StoryProject.nodes[it.id] = it }
        // Problems are reported in this order: options, next, minigame win, empty nodes,
        // unreachable nodes, then missing sentence images.
        assertEquals(listOf(
            "S1 的选项「走」指向不存在的节点 X", "S1 的下一节点 Y 不存在", "S2 的胜利节点 Z 不存在",
            "S3（c）没有台词也没有小游戏，玩家到了这里没内容可看", "有 2 个节点从起点到不了（死路）：S2、S3",
            "S2 的配图1 引用了不存在的图：images/gone.png",
        ), StoryProject.validate())
        StoryProject.nodes.remove("S1")
        // Without S1 the missing start node is reported.
        assertTrue(StoryProject.validate().contains("缺少起始节点 S1"))
    }

    /**
     * readFromUriSmart returns null on success and an error message otherwise.
     */
    @Test fun readFromUriSmartTakesJsonAndZipsAndRefusesTheRest() {
        fun read(f: File) = ProjectIo.readFromUriSmart(app, Uri.fromFile(f))
        fun zip(name: String, vararg entries: Pair<String, String>) = File(app.cacheDir, name).apply {
            ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        }
        StoryProject.nodes["S1"] = Node("S1", "a")
        val json = File(app.cacheDir, "p.json").apply { writeText(StoryProject.projectJson()) }
        StoryProject.nodes.clear()
        assertNull(read(json)); assertEquals(setOf("S1"), StoryProject.nodes.keys)

        // project.json inside a subfolder is accepted. Both images/a.png and a bare b.png land in
        // the images directory, and the entry climbing out with ".." is not written above the
        // root.
        assertNull(read(zip("p.zip", "story/project.json" to json.readText(), "images/a.png" to "A", "b.png" to "B", "images/../../x.png" to "X")))
        assertEquals("A", File(ProjectIo.imagesDir(), "a.png").readText())
        assertEquals("B", File(ProjectIo.imagesDir(), "b.png").readText())
        assertFalse(File(ProjectIo.rootDir().parentFile, "x.png").exists())

        assertEquals("不是有效的剧情 JSON（缺少 nodes）", read(File(app.cacheDir, "n.json").apply { writeText("{\"a\":1}") }))
        assertEquals("这个 ZIP 里没有 project.json（不是剧情包？）", read(zip("e.zip", "images/a.png" to "A")))
        assertEquals("ZIP 里的 project.json 解析失败", read(zip("bad.zip", "project.json" to "[]")))
        assertTrue(read(File(app.cacheDir, "missing.json"))!!.startsWith("读取失败："))
        // The failed reads left the nodes from the earlier successful read untouched.
        assertEquals(setOf("S1"), StoryProject.nodes.keys)
    }
}
