/*
 * Drives the AI chat tab end to end through a HeadlessHost, with a local ModelServer answering the
 * model calls and an McpServer answering MCP calls. JUnit runs AppTest's @Before before
 * pointAtModel, so each test gets a fresh community client first, and then the AI preferences, the
 * chat runtime and every story singleton are reset. A test types text or a /tool line, waits for
 * text on screen, and then checks the JSON requests the ModelServer recorded or the state of
 * StoryProject, KeyPool, MemoryStore and the like. The restart test rebuilds the activity itself,
 * and stopStandIns closes both servers after each test.
 */
package com.zalvebex.storyagent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import composestub.HeadlessHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import stubs.servers.McpServer
import stubs.servers.ModelServer

/** The AI chat tab's jobs, through the tab as StoryApp joins it, against the model and MCP stand-ins. */
class ChatTest : AppTest() {
    /**
     * JUnit builds a new test instance per test, so each test gets its own ModelServer and
     * McpServer, and stopStandIns closes them.
     */
    private val model = ModelServer()
    private val mcp = McpServer()

    @Before fun pointAtModel() {
        // Editor.clear() is applied before the puts in the same commit, so only these keys
        // survive. The endpoint is the ModelServer base plus "/v1", and autoMemory and useKoog
        // start off so that only the tests that want them switch them on.
        app.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit().clear()
            .putString("baseUrl", model.base + "/v1").putString("apiKey", "sk-stand-in-1").putString("model", "stand-in")
            .putBoolean("stream", true).putBoolean("autoMemory", false).putBoolean("useKoog", false)
            .putInt("ctxWindow", 100000).putString("outputRegex", "").commit()
        // The tools and the story file code go through ProjectIo.APP, so it must point at this
        // test's application before launch.
        ProjectIo.APP = app
        ChatHub.rt = ChatHub.Rt(); MemoryStore.clearAll(); TodoBoard.set(""); Skills.activated.clear()
        // Draining UndoStack to null empties it, in the same way switched() does in the story tab,
        // so undo_last can only reach this test's edits.
        ToolPacks.active.clear(); VisionQueue.drain(); StoryProject.nodes.clear(); while (UndoStack.pop() != null) Unit
    }

    @After fun stopStandIns() { model.close(); mcp.close() }

    /** Types [text] into the chat input and presses send. */
    private fun HeadlessHost.say(text: String) {
        // Takes the first node that accepts SetText, which assumes the chat input is the first
        // text field on screen.
        val field = allNodes().first { SemanticsActions.SetText in it.config }
        setText(field, text); clickText("发送")
    }

    /**
     * A turn has ended once ChatHub.rt.running turns false. Sending again before that would
     * overlap two turns.
     */
    private fun HeadlessHost.idle() = waitFor("the turn to end") { !ChatHub.rt.running.value }

    /**
     * Checks that each request's stream flag follows AiConfig.stream (true, then false), and that
     * with useKoog the request comes from KoogAgentBackend, seen by the missing temperature field.
     * After a rebuilt activity, the old turns are not on screen until the session is picked from
     * 会话.
     */
    @Test fun aStreamedReplyIsSavedAndResumesFromTheSessionList() {
        val host = launch(); host.waitText("发送")
        host.say("你好")
        host.waitText("你说：你好")
        assertTrue(model.requests.last().getBoolean("stream"))
        host.idle()
        AiConfig.stream = false
        host.say("再来一句")
        host.waitText("你说：再来一句")
        assertFalse(model.requests.last().getBoolean("stream"))
        host.idle()
        AiConfig.useKoog = true
        host.say("经由 Koog")
        host.waitText("你说：经由 Koog"); host.idle()
        assertTrue(AgentEngine.backend is KoogAgentBackend)
        assertFalse(model.requests.last().has("temperature"))   // Koog's request, not AiClient's
        // Destroying the activity and replacing ChatHub.rt stands for a cold start, so anything
        // shown afterwards must come from the saved session.
        controller!!.pause().stop().destroy(); ChatHub.rt = ChatHub.Rt()
        val again = launch(); again.waitText("会话")
        assertNull(again.findByText("你说：你好"))
        again.clickText("会话"); again.clickText("你好")
        again.waitText("你说：再来一句"); again.assertText("你说：你好")
    }

    /**
     * One message runs five tools in order. The update_node on NOPE fails, and its error text must
     * reach the next request's messages. The edits must land in project.json in the working copy.
     * undo_last then reverts only the last edit, set_sentence_image, and the two sentences stay.
     */
    @Test fun theAgentEditsTheStoryThroughTools() {
        val host = launch(); host.waitText("发送")
        host.say("""
            /tool update_node {"":"NOPE","title":"x"}
            /tool add_node {"":"N2","title":"雨夜"}
            /tool update_node {"":"N2","sentences":["第一句","第二句"]}
            /tool set_sentence_image {"":"N2","index":0,"path":"images/rain.png"}
            /tool validate_project {}
        """.trimIndent())
        host.waitText("工具结果：", substring = true)
        host.assertText("🔧 set_sentence_image ✓")
        val n = StoryProject.nodes["N2"]!!
        assertEquals(listOf("第一句", "第二句"), n.sentences)
        assertEquals("images/rain.png", n.sentenceImages[0])
        assertTrue(model.requests.last().getJSONArray("messages").toString().contains("节点不存在：NOPE"))
        assertTrue(File(StoryTabs.curDir(app), "project.json").readText().contains("第二句"))
        host.idle()
        host.say("/tool undo_last {}")
        host.waitText("🔧 undo_last ✓"); host.idle()
        // getOrElse covers both an emptied list and an index that is now missing after the undo.
        assertEquals("", StoryProject.nodes["N2"]!!.sentenceImages.getOrElse(0) { "" })
        assertEquals(2, StoryProject.nodes["N2"]!!.sentences.size)
        host.clickText("剧情"); host.waitText("N2")                // the story tab shows the agent's node
    }

    @Test fun anMcpToolRunsOnTheServerAndItsResultComesBack() {
        McpClient.addServer(app, "demo", mcp.base + "/mcp", "")
        // Shows that connectAndRefresh listed the server's tools before launch; the check is
        // against its returned summary text.
        assertTrue(McpClient.connectAndRefresh(app).contains("2 个工具"))
        val host = launch(); host.waitText("发送")
        // MCP tools are offered as mcp_<server>_<tool>, so mcp_demo_word_count goes to the demo
        // server's word_count.
        host.say("/tool mcp_demo_word_count {\"text\":\"你好 世界\"}")
        host.waitText("工具结果：字数：4")
        assertTrue(model.requests.first().getJSONArray("tools").toString().contains("mcp_demo_word_count"))
        assertTrue("tools/call" in mcp.calls)
    }

    @Test fun aRefusedKeyRotatesASilentGatewayIsResentAndStopCutsTheTurn() {
        val host = launch(); host.waitText("发送")
        model.script += "silent"
        host.say("静默")
        host.waitText("你说：静默"); host.idle()
        assertEquals(listOf(true, false), model.requests.map { it.getBoolean("stream") })
        model.script += "hold"
        host.say("停一下再说")
        host.waitText("你说：停")
        host.clickText("停止"); host.idle()
        host.assertText("已停止", substring = true); host.assertText("你说：停")
        KeyPool.save(listOf(ApiKeyInfo("a", "sk-bad"), ApiKeyInfo("b", "sk-stand-in-2")))
        model.keysSeen.clear()
        host.say("换钥匙")
        host.waitText("你说：换钥匙")
        assertEquals(listOf("sk-bad", "sk-stand-in-2"), model.keysSeen)
        assertEquals(1L, KeyPool.load().first { it.id == "a" }.errorCount)
    }

    /**
     * With quota 0 the gate refuses before any model call. The typed text goes back to the input,
     * and neither the UI list nor the model saw the message.
     */
    @Test fun pastTheQuotaTheTurnIsRolledBackWithTheGateText() {
        community.quota = 0
        val host = launch(); host.waitText("发送")
        host.say("今天还能聊吗")
        host.waitText("今日额度用完了", substring = true)
        assertEquals("今天还能聊吗", ChatHub.rt.input.value)
        assertTrue(ChatHub.rt.ui.isEmpty() && model.requests.isEmpty())
    }

    @Test fun memoriesAndTheWorldBookReachTheSystemPromptAndTheMemoryToolsWork() {
        app.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit().putBoolean("autoMemory", true).commit()
        WorldBook.add(app, "团子", "团子是一只橘猫，怕打雷")
        val host = launch(); host.waitText("发送")
        // Sending the same fact MemoryStore.BATCH times fills one batch, which is what starts the
        // automatic memory update asserted next.
        repeat(MemoryStore.BATCH) { host.say("记住 主角叫阿青"); host.idle() }
        host.waitText("🧠 记忆已更新：新增1")
        host.say("团子呢"); host.idle()
        // The system prompt is message 0. The world book entry is matched by its key 团子, which
        // appears in the user text.
        val sys = model.requests.last().getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(sys.contains("主角叫阿青") && sys.contains("团子是一只橘猫，怕打雷"))
        host.say("""
            /tool remember_fact {"content":"结局要留白","category":"偏好"}
            /tool wb_add {"keys":"小白","content":"小白是隔壁的狗"}
            /tool activate_skill {"":"plan"}
            /tool set_todo {"items":"1. 写开场"}
        """.trimIndent())
        host.waitText("🔧 set_todo ✓"); host.idle()
        assertTrue("结局要留白" in MemoryStore.contents())
        assertEquals(listOf("小白"), WorldBook.list(app).last().keys)
        assertEquals("1. 写开场", TodoBoard.raw)
        val sys2 = model.requests.last().getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(sys2.contains("【已激活技能") && sys2.contains("1. 写开场") && sys2.contains("结局要留白"))
    }

    /**
     * An 8×8 PNG is handed back through the activity result that 图 starts. The last message's
     * content part 1 must be an image_url data URL with a JPEG prefix, even though a PNG was
     * picked.
     */
    @Test fun aPictureAttachedWithTuReachesTheModelAsAnImagePart() {
        val f = File(app.cacheDir, "pic.png")
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = launch(); host.waitText("发送")
        host.clickText("图")
        val act = shadowOf(controller!!.get())
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        host.waitText("已附 1 张图")
        host.say("看看这张")
        host.waitText("你说：看看这张（收到 1 张图）")
        val msgs = model.requests.last().getJSONArray("messages")
        val part = msgs.getJSONObject(msgs.length() - 1).getJSONArray("content").getJSONObject(1)
        assertTrue(part.getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,"))
    }

    /**
     * With ctxWindow 1000, each stored message of 1000 or 2000 characters is over the budget on
     * its own. Only the last assistant reply survives, between the system prompt and the new user
     * turn, and the tool call and its tool result are dropped together.
     */
    @Test fun historyBeyondTheContextWindowIsTrimmedToItsTail() {
        app.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit().putInt("ctxWindow", 1000).commit()
        val long = "长".repeat(1000)
        ChatHub.rt.api.addAll(listOf(ChatMsg("user", long), ChatMsg("assistant", toolCalls = mutableListOf(ToolCall("c1", "list_nodes", "{}"))),
            ChatMsg("tool", long + long, toolCallId = "c1", name = "list_nodes"), ChatMsg("assistant", long)))
        val host = launch(); host.waitText("发送")
        host.say("短")
        host.waitText("你说：短")
        val msgs = model.requests.last().getJSONArray("messages")
        assertEquals(listOf("system", "assistant", "user"), (0 until msgs.length()).map { msgs.getJSONObject(it).getString("role") })
    }

    /**
     * With an empty pool nextKey falls back to AiConfig.apiKey. k2 (disabled) and k4 (another
     * host) are never handed out. k3, which matches this host and is AVAILABLE, comes first, then
     * k1 and k5, and then the order wraps back to k3. Two failures give k1 an error count of 2,
     * and one success turns k5 from UNAVAILABLE to AVAILABLE.
     */
    @Test fun theKeyPoolRotatesOverTheEnabledKeysOfThisHostBestFirst() {
        AiConfig.baseUrl = "http://h/v1"; AiConfig.apiKey = "old"
        assertEquals("old", KeyPool.nextKey())
        KeyPool.save(listOf(ApiKeyInfo("1", "k1"), ApiKeyInfo("2", "k2", isEnabled = false), ApiKeyInfo("3", "k3", baseUrl = "http://h/v1"),
            ApiKeyInfo("4", "k4", baseUrl = "http://elsewhere/v1"), ApiKeyInfo("5", "k5", status = KeyStatus.UNAVAILABLE)))
        KeyPool.setStatus("3", KeyStatus.AVAILABLE)
        assertEquals(listOf("k3", "k1", "k5", "k3"), List(4) { KeyPool.nextKey() })
        KeyPool.noteFailure("k1"); KeyPool.noteFailure("k1"); KeyPool.noteSuccess("k5")
        assertEquals(2L, KeyPool.load()[0].errorCount); assertEquals(KeyStatus.AVAILABLE, KeyPool.load()[4].status)
    }

    /**
     * A banned device is refused at the gate. The text and the pending picture must both go back
     * to the composer, and no message may be kept in ui or api.
     */
    @Test fun aRefusedGateRollsBackTheTextAndThePictures() {
        val host = launch(); host.waitText("发送")
        community.banned += ZalvebexServer.deviceId
        ChatHub.rt.pendingImages += "data:image/jpeg;base64,AAAA"
        host.say("被停用了吗")
        host.waitText("社区管理员已停用本设备", substring = true)
        assertEquals("被停用了吗", ChatHub.rt.input.value)
        assertEquals(1, ChatHub.rt.pendingImages.size)
        assertTrue(ChatHub.rt.ui.isEmpty() && ChatHub.rt.api.isEmpty())
    }

    /**
     * Calls StoryTools.execute with no UI. Each node tool answers the same missing-node text, and
     * an MCP tool name is unknown until its server is connected. After connecting, the MCP
     * server's calls must be exactly tools/list and then tools/call.
     */
    @Test fun storyToolsAnswerMissingNodesAndSendOnlyMcpToolsToMcp() {
        for (t in listOf("update_node", "set_minigame_code", "set_sentence_image"))
            assertEquals("节点不存在：X", StoryTools.execute(t, """{"":"X","index":0}"""))
        assertEquals("节点不存在：X", StoryTools.execute("duplicate_node", """{"from_id":"X","new_id":"Y"}"""))
        assertEquals("项目为空（可用 add_node 新建）", StoryTools.execute("list_nodes", "{}"))
        assertEquals("未知 MCP 工具：mcp_demo_reverse", StoryTools.execute("mcp_demo_reverse", """{"text":"abc"}"""))
        McpClient.addServer(app, "demo", mcp.base, ""); McpClient.connectAndRefresh(app)
        assertEquals("cba", StoryTools.execute("mcp_demo_reverse", """{"text":"abc"}"""))
        assertEquals(listOf("tools/list", "tools/call"), mcp.calls)
    }
}
