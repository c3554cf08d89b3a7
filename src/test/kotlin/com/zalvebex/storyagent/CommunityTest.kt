/*
 * Tests the community room, sharing stories and message parsing against CommunityServer. A second
 * device is played by direct HTTP calls (call, account, say), while the app under test is launched
 * through AppTest and driven through its semantics tree. Login state is put straight into the
 * zalvebex_community preferences with signIn, or removed to act as a fresh device. freshRoom and
 * forgetRoom reset ZalvebexServer.lastSeenMsg to -1 so that each test reads the room from its
 * start.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import composestub.HeadlessHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Each test registers its own accounts on a new CommunityServer, so the first account registered
 * in a test is the one the server reports as admin.
 */
class CommunityTest : AppTest() {
    /**
     * Clearing StoryProject.nodes matters for the publishing tests, which publish whatever nodes
     * are in memory.
     */
    @Before fun freshRoom() { ZalvebexServer.lastSeenMsg = -1L; StoryProject.nodes.clear() }
    @After fun forgetRoom() { ZalvebexServer.lastSeenMsg = -1L }

    @Test fun theRoomShowsTheAnnouncementHistoryAndNewMessagesLive() {
        val bob = account("bob")
        say(bob, "大家好")
        val host = openRoom()
        host.waitText("📢 欢迎来到剧本创作社区")
        host.waitText("大家好")
        host.assertText("1 人在线")
        // The second message has to arrive while the room is open, through the long-poll that is
        // already held, after which lastSeenMsg is the id of the second message.
        say(bob, "有人吗")                                   // arrives through the held long-poll
        host.waitText("有人吗")
        assertEquals(2L, ZalvebexServer.lastSeenMsg)
        // away from the room, a new message shows as the tab's unread badge; back in the room it clears
        host.clickText("AI 对话")
        say(bob, "在吗")
        host.waitText("1")
        host.clickText("社区")
        host.waitText("在吗")
        assertNull(host.findByText("1"))
        host.clickText("←")
        // The chat tab counts as shown when "AI 对话" appears twice on screen.
        host.waitFor("the chat tab") { host.texts().count { it == "AI 对话" } == 2 }
    }

    /**
     * Sending while logged out opens the login prompt. The first registered account is admin, and
     * after the token is removed a wrong password must fail before the right one logs in.
     */
    @Test fun registerLogInAndSend() {
        var host = openRoom()
        host.waitText("（暂无消息 — 来做第一个发话人 ✦）")
        host.type(0, "你好")
        host.clickText("发送")
        host.waitText("请先登录再发言")
        host.assertText("登录社区")
        host.clickText("注册")
        host.type(1, "alice"); host.type(2, "pass1234")
        host.clickText("注册")
        host.waitText("注册成功：alice（你是管理员）")
        // a fresh start without the token: log in again, first with a wrong password
        controller!!.pause().stop().destroy()
        app.getSharedPreferences("zalvebex_community", Context.MODE_PRIVATE).edit().remove("auth_token").commit()
        host = openRoom()
        host.clickText("登录")
        host.type(2, "wrong")
        host.clickText("登录")
        host.waitText("用户名或密码错误")
        host.type(2, "pass1234")
        host.clickText("登录")
        host.waitText("登录成功：alice（管理员）")
        host.type(0, "你好")
        host.clickText("发送")
        host.waitText("你好")
        assertEquals("alice", community.messages.single().getString("name"))
    }

    /**
     * boss is registered first, so boss is the admin. dan may recall his own message but is
     * refused on boss's, and the server must then still hold exactly one message.
     */
    @Test fun recallOwnMessageButNotSomeoneElses() {
        val boss = account("boss"); account("boss2"); val dan = account("dan")
        say(boss, "管理员的话"); say(dan, "我的话")
        signIn(dan, "dan")
        val host = openRoom()
        host.waitText("我的话")
        host.longPress(host.findByText("我的话")!!)
        host.clickText("撤回")
        host.waitText("已撤回")
        assertNull(host.findByText("我的话"))
        assertEquals(listOf("管理员的话"), community.messages.map { it.getString("text") })
        host.longPress(host.findByText("管理员的话")!!)
        host.clickText("撤回")
        host.waitText("只能撤回自己的消息")
        host.assertText("管理员的话")
        assertEquals(1, community.messages.size)
    }

    /**
     * The cover image is an absolute path and last_bound names the story. Importing the share card
     * must rewrite the path to images/cover.png and copy the bytes under ProjectIo.ROOT.
     */
    @Test fun publishAStoryWithAnImageAndImportItByItsCard() {
        val img = File(app.filesDir, "cover.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        StoryProject.nodes["S1"] = StoryProject.Node("S1", "开场", image = img.absolutePath, sentences = listOf("你醒了"))
        StoryProject.saveToDir(StoryTabs.curDir(app))
        app.getSharedPreferences("story_tabs", Context.MODE_PRIVATE).edit().putString("last_bound", "我的故事").commit()
        signIn(account("alice"), "alice")
        val host = openRoom()
        host.waitText("（暂无消息 — 来做第一个发话人 ✦）")
        host.clickText("📜 发剧本")
        host.clickText("发布")
        host.waitText("发布成功", substring = true)
        val code = community.shares.keys.single()
        host.assertText("口令 $code", substring = true)
        host.waitText("我的故事")                                   // the share card in the room
        val imported = File(ProjectIo.ROOT, "images/cover.png")
        try {
            StoryProject.nodes.clear()                               // as on another device
            host.clickText("👆 点击导入，一键切换此剧本")
            host.waitFor("the story tab") { host.texts().count { it == "剧情" } == 2 }
            assertEquals("你醒了", StoryProject.nodes["S1"]!!.sentences.single())
            assertEquals("images/cover.png", StoryProject.nodes["S1"]!!.image)
            assertArrayEquals(img.readBytes(), ProjectIo.localImagePath("images/cover.png")!!.readBytes())
            host.assertText("剧本：分享-$code ▾")                    // the story tab is on the imported story
        } finally {
            imported.delete()
            var d: File? = imported.parentFile
            // File.delete fails on a folder that is not empty, so the loop stops at the first
            // folder that still holds other files.
            while (d != null && d.path != "/" && d.delete()) d = d.parentFile   // only the empty folders it made
        }
    }

    /**
     * A full object maps each field, including share as a CShare. A bare system object falls back
     * to the name 群友, and a JSON null image becomes null. disp formats local time, for example
     * 2025-01-02 03:04, always 16 characters.
     */
    @Test fun messagesParseFromTheServersObjectAndShowTheirTime() {
        val ts = LocalDateTime.of(2025, 1, 2, 3, 4).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val m = CMsg.fromJson(JSONObject().put("id", 7).put("device", "dev-1").put("name", "bob").put("admin", true)
            .put("text", "hi").put("code", "AB12").put("ts", ts).put("share", JSONObject().put("code", "AB12").put("title", "T").put("script", true)))
        assertEquals(listOf<Any?>(7L, "dev-1", "bob", true, "hi", "AB12", ts), listOf(m.id, m.dev, m.from, m.owner, m.text, m.code, m.ts))
        assertEquals(CShare("AB12", "T", true, ""), m.share)
        val bare = CMsg.fromJson(JSONObject().put("kind", "system").put("image", JSONObject.NULL))
        assertEquals(listOf<Any?>("群友", true, null, null), listOf(bare.name, bare.system, bare.image, bare.share))
        assertEquals("2025-01-02 03:04", disp(ts))
        assertEquals(16, disp(bare.ts).length)
    }

    /**
     * extractStoryBundle returns the JSON together with the number of images it wrote, here 1. A
     * story with no images is published as a data:7z;base64 bundle. fetchShareCode returns null on
     * success, loads the nodes and adds a story named 分享-<code>.
     */
    @Test fun sevenZipBundlesRoundTripAndImageLessStoriesPublishAs7z() {
        val json = """{"nodes":[{"id":"S1","title":"开场","image":"images/a.png"}]}"""
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val bundle = SevenZip.buildStoryBundle(json, mapOf("images/a.png" to png))
        assertTrue(SevenZip.is7z(bundle))
        val dest = File(app.cacheDir, "bundle")
        assertEquals(json to 1, SevenZip.extractStoryBundle(bundle, dest))
        assertArrayEquals(png, File(dest, "images/a.png").readBytes())

        online()
        StoryProject.nodes["S1"] = StoryProject.Node("S1", "开场")
        val res = runBlocking { PublishStoryTask("无图", mutableStateOf(account("alice")))() }
        val code = community.shares.keys.single()
        assertEquals("发布成功！口令 $code", res)
        assertTrue(community.shares[code]!!.data.startsWith("data:7z;base64,"))
        StoryProject.nodes.clear()
        assertNull(runBlocking { fetchShareCode(code, app) })
        assertEquals("开场", StoryProject.nodes["S1"]!!.title)
        assertTrue("分享-$code" in StoryTabs.list(app))
    }

    /**
     * An unknown code returns the server's error text. Admin boss recalls dan's message, which
     * empties both the local list and the server, and eve, registered third, is not admin.
     */
    @Test fun anUnknownCodeShowsTheServersErrorAndAnAdminRecallsAnyone() {
        online()
        assertEquals("口令不存在", runBlocking { fetchShareCode("NOPE00", app) })
        val boss = account("boss"); val dan = account("dan"); account("eve")
        say(dan, "我的话")
        val m = CMsg.fromJson(ZalvebexServer.chatAfter(0)!!.getJSONArray("msgs").getJSONObject(0))
        val msgs = mutableStateOf(listOf(m)); val toast = mutableStateOf("")
        runBlocking { revokeMessage(m, mutableStateOf(boss), msgs, toast) }
        assertEquals("已撤回", toast.value)
        assertTrue(msgs.value.isEmpty() && community.messages.isEmpty())
        assertFalse(community.accounts["eve"]!!.admin)
    }

    // ---- helpers: a second device talks to the stand-in directly ----
    private fun call(path: String, body: JSONObject, token: String? = null): JSONObject {
        // A POST with a JSON body and an optional X-Auth-Token. For status 300 and up, the body is
        // read from errorStream so that error answers still parse as JSON.
        val c = URL(community.base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        token?.let { c.setRequestProperty("X-Auth-Token", it) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }
    /**
     * Registers with a fixed password and returns the token, which say and signIn then use.
     */
    private fun account(user: String) = call("/auth/register", JSONObject().put("user", user).put("pass", "pass1234")).getString("token")
    private fun say(token: String, text: String) = call("/chat/send", JSONObject().put("text", text), token)
    /**
     * Writes the token and user name where the app reads its community login, so the next launch
     * starts already signed in.
     */
    private fun signIn(token: String, user: String) = app.getSharedPreferences("zalvebex_community", Context.MODE_PRIVATE).edit()
        .putString("auth_token", token).putString("auth_user", user).commit()
    /**
     * Prepares ZalvebexServer for the tests that call the task functions directly without
     * launching the activity.
     */
    private fun online() { ZalvebexServer.init(app); assertEquals("ok", ZalvebexServer.sync()) }

    private fun openRoom() = launch().apply { waitText("社区"); clickText("社区") }
    /** Types into the i-th text field: 0 = the message input, 1 and 2 = the login dialog's. */
    private fun HeadlessHost.type(i: Int, text: String) {
        // The index counts only the fields that accept SetText, in semantics order.
        setText(allNodes().filter { SemanticsActions.SetText in it.config }[i], text)
    }
    /**
     * Holds the press for 800 ms while recomposing every 20 ms, long enough for the long-press
     * menu, and then releases at the same point.
     */
    private fun HeadlessHost.longPress(n: SemanticsNode) {
        val c = n.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c)
        val end = System.currentTimeMillis() + 800
        while (System.currentTimeMillis() < end) { settle(); Thread.sleep(20) }
        scene.sendPointerEvent(PointerEventType.Release, c); settle()
    }
}
