/*
 * Exercises the settings tab of the launched app: AI settings saved and reloaded across an
 * activity restart, model profiles, a key pool with liveness checks and rotation, MCP servers,
 * skills, the world book and memories, the server card, and number clamping. Setup writes a known
 * model configuration pointing at a local ModelServer into the "story_agent_ai" preferences and
 * reloads AiConfig from it. It also clears memories and the shared sheet and toast state. The
 * helpers call semantics actions directly, so nodes can be tapped or typed into whether or not
 * they are scrolled into view.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import composestub.HeadlessHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import stubs.servers.CommunityServer
import stubs.servers.McpServer
import stubs.servers.ModelServer
import stubs.servers.StaticServer

/** The settings tab's jobs, through the tab as StoryApp joins it, against the stand-ins. */
class SettingsTest : AppTest() {
    private val model = ModelServer()
    /**
     * ModelServer is reached as an OpenAI-compatible base ending in /v1.
     */
    private val url get() = model.base + "/v1"

    @Before fun pointAtModel() {
        app.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit().clear()
            .putString("baseUrl", url).putString("apiKey", "sk-stand-in-1").putString("model", "stand-in")
            .putBoolean("stream", true).putInt("ctxWindow", 64000).commit()
        // AiConfig.load re-reads the preferences just committed, so the in-memory config matches
        // them before launch.
        ProjectIo.APP = app; AiConfig.load(app)
        MemoryStore.clearAll(); openSheet.value = null; aiSettingsOpen.value = false; settingsToast.value = ""
    }

    @After fun stopModel() = model.close()

    /**
     * Waits for the story tab first so the tab bar exists before the settings tab is clicked.
     */
    private fun HeadlessHost.settings() { waitText("剧情"); clickText("设置"); waitText("AI 模型") }

    /** The node with [text] (exact, else contained), last on screen. */
    private fun HeadlessHost.node(text: String): Pair<List<SemanticsNode>, Int> {
        val all = allNodes()
        // An exact match wins; only when none exists does containment count. Either way the last
        // match in allNodes order is taken.
        val i = all.indexOfLast { textOf(it) == text }.takeIf { it >= 0 } ?: all.indexOfLast { textOf(it).contains(text) }
        check(i >= 0) { "no '$text' on screen: ${texts()}" }
        return all to i
    }

    /** Taps [text] (or the first node reading [text] after [anchor]) through its click action, on or off screen. */
    private fun HeadlessHost.tap(text: String, anchor: String? = null) {
        var n: SemanticsNode = if (anchor == null) node(text).let { (all, i) -> all[i] }
            else node(anchor).let { (all, i) -> all.drop(i).first { textOf(it) == text } }
        // Text nodes are often not clickable themselves, so the walk climbs parents until one
        // carries OnClick, failing at the root.
        while (SemanticsActions.OnClick !in n.config) n = n.parent ?: error("'$text' is not clickable")
        n.config[SemanticsActions.OnClick].action!!.invoke(); settle()
    }

    /** Types into the field labelled [anchor]: the field holding that text, else the next field after it. */
    private fun HeadlessHost.type(anchor: String, text: String) {
        val (all, i) = node(anchor)
        var f: SemanticsNode? = all[i]
        while (f != null && SemanticsActions.SetText !in f.config) f = f.parent
        f = f ?: all.drop(i + 1).first { SemanticsActions.SetText in it.config }
        setText(f, text)
    }

    /** Flips the switch right after [label]. */
    private fun HeadlessHost.toggle(label: String) = node(label).let { (all, i) ->
        all.drop(i + 1).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke(); settle()
    }

    /**
     * The typed base URL must replace a different saved one for the connection test to reach
     * ModelServer. A non-numeric context window must keep its old value, and every saved field
     * must survive destroying the activity.
     */
    @Test fun aiSettingsAreSavedComeBackAfterARestartAndTheTestUsesThem() {
        app.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit().putString("baseUrl", "http://127.0.0.1:9/v1").commit()
        val host = launch(); host.settings()
        host.tap("AI 设置"); host.waitText("API Base URL (OpenAI 兼容)")
        host.type("API Base URL (OpenAI 兼容)", url)
        host.type("API Key", "sk-stand-in-2")
        host.type("模型", "m-saved")
        host.type("上下文窗口(tokens)", "abc")
        host.toggle("流式输出")
        host.tap("保存")
        host.waitText("已保存 AI 设置")
        controller!!.pause().stop().destroy()
        // Scrambles the in-memory config, so the relaunch only shows saved values if it reloads
        // them from storage.
        AiConfig.model = "forgotten"; AiConfig.apiKey = ""; AiConfig.stream = true; AiConfig.ctxWindow = 1

        val again = launch(); again.settings()
        again.assertText("m-saved")
        // "abc" was rejected, so the 64000 written in setup survives the save.
        assertEquals(64000, AiConfig.ctxWindow)
        again.tap("AI 设置"); again.waitText("API Base URL (OpenAI 兼容)")
        again.tap("测试连接")
        again.waitText("连接成功 ・ m-saved ・ 你说：回复两个字：可以")
        val sent = model.requests.last()
        assertEquals("m-saved", sent.getString("model"))
        // The request carries the saved model and key and does not ask for streaming.
        assertFalse(sent.optBoolean("stream"))
        assertEquals("sk-stand-in-2", model.keysSeen.last())
    }

    @Test fun profilesAreSavedSwitchedImportedAndInstalled() {
        val host = launch(); host.settings()
        host.tap("模型方案"); host.waitText("我的方案")
        host.type("新方案名", "本地")
        host.tap("存为方案"); host.waitText("● 本地")
        // The pasted JSON holds one profile; importing it also switches to it, as the next
        // assertion checks.
        host.type("粘贴收到的 JSON 配置", """{"profiles":[{"name":"别的","url":"$url","key":"sk-stand-in-2","model":"other-m"}]}""")
        host.tap("导入并启用"); host.waitText("● 别的")
        assertEquals("other-m", AiConfig.model); assertEquals("sk-stand-in-2", AiConfig.apiKey)
        // Tapping the saved profile row restores the model and key it captured from setup.
        host.tap("本地"); host.waitText("● 本地")
        assertEquals("stand-in", AiConfig.model); assertEquals("sk-stand-in-1", AiConfig.apiKey)
        // The anchor selects the install button in the empty-template row rather than another
        // row's.
        host.tap("装上", anchor = "空模板（自填/中转）")
        host.waitText("空模板（自填/中转）」，直接聊就行")
        assertEquals("https://api.deepseek.com/v1" to "deepseek-chat", AiConfig.baseUrl to AiConfig.model)
        // The profile list holds the two saved profiles and the installed template, in that order.
        assertEquals(listOf("本地", "别的", "空模板（自填/中转）"), AiConfig.profileList(app).map { it.label })
    }

    /**
     * Adds a working key and one ModelServer refuses, tests both, then makes two connection tests.
     * Those two calls send three requests: the refused key is tried once and the call moves on to
     * the live key, so both still succeed.
     */
    @Test fun twoKeysAreTestedAndRotationPassesOverTheDeadOne() {
        val host = launch(); host.settings()
        host.assertText("轮询中")
        for ((key, note) in listOf("sk-stand-in-1" to "好的", "sk-refused" to "坏的")) {
            host.type("新 Key（sk-...）", key); host.type("备注", note); host.tap("＋ 加进池子")
            host.waitText(note, substring = true)
        }
        host.tap("🔍 一键测活")
        host.waitText("已测 2/2 · 可用 1 · 不可用 1", substring = true)
        // The liveness test marks the refused key unavailable, with one error and no uses.
        host.waitText("不可用 · 用过 0 次 · 错 1 次")
        val before = model.keysSeen.size
        repeat(2) { assertTrue(runBlocking { AiNet.test() }.startsWith("连接成功")) }
        assertEquals(listOf("sk-stand-in-1", "sk-refused", "sk-stand-in-1"), model.keysSeen.drop(before))
    }

    @Test fun anMcpServerIsAddedItsToolsReachTheAgentAndItIsDeleted() {
        McpServer().use { mcp ->
            val host = launch(); host.settings()
            host.tap("🔌 MCP 服务器"); host.waitText("➕ 添加服务器")
            host.tap("➕ 添加服务器")
            host.type("名字（随便起，如 Context7）", "stand")
            host.type("服务器 URL（…/mcp 结尾）", mcp.base + "/mcp")
            host.tap("保存"); host.waitText("stand")
            host.tap("连接测试")
            host.waitText("✅ stand：连上，2 个工具")
            host.waitText("当前已缓存 2 个远程工具", substring = true)
            // specs is a JSON array of function tools; the names of remote tools combine the
            // server name with the tool name.
            val tools = StoryTools.specs().let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("function").getString("name") } }
            assertTrue(tools.containsAll(listOf("mcp_stand_word_count", "mcp_stand_reverse")))
            host.tap("删"); host.waitText("已删除「stand」，工具缓存已清")
            // Deleting the server also empties the cached remote tools.
            assertTrue(McpClient.listServers().isEmpty() && McpClient.cachedTools().isEmpty())
        }
    }

    /**
     * One skill is installed from the built-in catalog and one is fetched as SKILL.md from a
     * StaticServer serving stubs/static. Both reach the system prompt, and deleting one removes
     * only that skill.
     */
    @Test fun skillsInstallFromTheCatalogAndAUrlReachThePromptAndOneIsRemoved() {
        StaticServer(File("stubs/static")).use { files ->
            val host = launch(); host.settings()
            host.tap("🧩 技能市场"); host.waitText("技能市场")
            host.tap("节奏控制"); host.waitText("已装并启用：「节奏控制」（下次对话生效）")
            host.waitText("✓ 已装")
            host.type("从 URL 安装（GitHub raw 链接）", files.base + "/SKILL.md")
            host.tap("拉取装"); host.waitText("已装并启用：「dialogue-polish」（下次对话生效）")
            host.tap("关闭")
            host.tap("🛠 技能"); host.waitText("dialogue-polish")
            host.assertText("节奏控制")
            // Installed skills are enabled under ids prefixed file_.
            assertTrue(AiConfig.skills.containsAll(listOf("file_节奏控制", "file_dialogue-polish")))
            val prompt = AiNet.systemPrompt()
            // The system prompt lists each skill as "id | name".
            assertTrue(prompt.contains("file_节奏控制 | 节奏控制") && prompt.contains("file_dialogue-polish | dialogue-polish"))
            host.tap("删", anchor = "dialogue-polish"); host.waitText("已删除技能「dialogue-polish」")
            assertFalse(AiNet.systemPrompt().contains("dialogue-polish") || "file_dialogue-polish" in AiConfig.skills)
            assertTrue(AiNet.systemPrompt().contains("file_节奏控制"))
        }
    }

    /**
     * Two memories are seeded before launch, so the memory list has rows to pin and delete after
     * the world-book card is added, edited, matched and removed.
     */
    @Test fun aWorldBookCardIsAddedEditedTestedDeletedAndAMemoryPinnedAndDeleted() {
        MemoryStore.add("林晚怕黑", "设定", 3); MemoryStore.add("主角爱喝咖啡", "偏好", 2)
        val host = launch(); host.settings()
        host.tap("📖 世界书"); host.tap("＋ 添加设定卡")
        host.type("新条目 · 关键词（、或空格分隔）", "林晚、主角")
        host.type("设定内容", "林晚：17岁，怕黑")
        host.tap("保存"); host.waitText("已进世界书（共 1 条）：关键词 林晚、主角")
        host.tap("编辑"); host.type("设定内容", "林晚：17岁，怕黑，说话简短"); host.tap("保存"); host.waitText("已保存")
        host.type("设定卡：聊到关键词才注入给 AI", "林晚推开门")
        // Text typed into the tester field is matched against card keywords; "林晚推开门" hits the one
        // card.
        host.waitText("✓ 命中 1 条 → 林晚")
        assertEquals(listOf(WorldBook.Entry(listOf("林晚", "主角"), "林晚：17岁，怕黑，说话简短")), WorldBook.list(app))
        host.tap("删"); host.waitText("已删除")
        assertTrue(WorldBook.list(app).isEmpty())
        host.tap("完成")
        host.tap("🧠 记忆"); host.waitText("[设定] 林晚怕黑")
        host.tap("置顶", anchor = "[设定] 林晚怕黑"); host.waitText("📌 [设定] 林晚怕黑")
        host.tap("删", anchor = "[偏好] 主角爱喝咖啡")
        // The deleted memory row is awaited until it disappears instead of being checked once.
        host.waitFor("the memory to go") { host.findByText("[偏好] 主角爱喝咖啡") == null }
        // Only the pinned memory remains, with pinned set.
        assertEquals(listOf("林晚怕黑" to true), MemoryStore.all().map { it.content to it.pinned })
    }

    @Test fun theServerCardSetsTheLanAddressAndSendsFeedback() {
        CommunityServer().use { other ->
            val host = launch(); host.settings()
            host.assertText("设备 ID：${ZalvebexServer.deviceId}")
            host.waitText("版本：1.0.0")
            host.type("局域网服务器（IP:端口）", "127.0.0.1:${other.port}")
            host.tap("保存并重连"); host.waitText("已连上：http://127.0.0.1:${other.port}")
            // Saving the LAN address reconnects to the second server, which then holds this
            // device's registration.
            assertTrue(other.devices.containsKey(ZalvebexServer.deviceId))
            host.type("意见反馈", "按钮太小了")
            host.tap("发送反馈"); host.waitText("已发送，谢谢反馈")
            assertEquals("按钮太小了", other.feedbacks.single().getString("text"))
            host.tap("📘 使用教程"); host.waitText(TUTORIALS[Help.CONFIG].title)
        }
    }

    /**
     * Out-of-range numbers are clamped on save: 500 becomes 2000 and 200000 becomes 131072.
     * Non-numeric input leaves the value as it was: the timeout stays 180 and the temperature ends
     * at 0.7.
     */
    @Test fun aBadNumberKeepsTheOldValueAndGoodOnesAreClamped() {
        AiConfig.maxTokens = 0; AiConfig.reqTimeoutSec = 180
        val host = launch(); host.settings()
        host.tap("AI 设置"); host.waitText("API Base URL (OpenAI 兼容)")
        host.type("上下文窗口(tokens)", "500")
        host.type("最大输出(tokens)", "200000")
        host.type("请求超时(秒)", "3 分钟")
        host.type("温度 0.0 ~ 2.0（留空=不发送，部分模型以固定温度工作）", "warm")
        host.tap("保存"); host.waitText("已保存 AI 设置")
        assertEquals(listOf(2000, 131072, 180), listOf(AiConfig.ctxWindow, AiConfig.maxTokens, AiConfig.reqTimeoutSec))
        assertEquals(0.7f, AiConfig.temperature)
    }

    /**
     * Imports read alternate field names and expand a models list into one profile per model. A
     * profile without a key takes the current key, and a missing context length becomes 32000.
     */
    @Test fun profileJsonIsReadInItsSeveralShapes() {
        val nv = "https://integrate.api.nvidia.com/v1"
        assertEquals("2 个方案，点列表就能切", AiConfig.importProfilesJson(app,
            """[{"title":"甲","base_url":"$url","token":"k1","model_name":"a","context_length":8000,"max_tokens":100,"temp":1.2,"effort":"high"},
               {"url":"$url","modelName":"b"}]"""))
        assertEquals("2 个方案，点列表就能切", AiConfig.importProfilesJson(app, """{"baseUrl":"$nv","apiKey":"k2","models":["m1","vendor/m2"]}"""))
        val got = AiConfig.profileList(app)
        assertEquals(listOf("甲", "b", "m1", "m2"), got.map { it.label })
        assertEquals(AiConfig.ModelProfile(got[0].id, "甲", url, "k1", "a", "high", 100, 1.2f, 8000), got[0])
        assertEquals(listOf("sk-stand-in-1" to 32000, "k2" to 32000), listOf(got[1], got[2]).map { it.apiKey to it.ctxWindow })
        // m1 is stored with a prefix added, while vendor/m2, which already has one, is kept
        // unchanged; both labels show only the last part.
        assertEquals(listOf("nvidia/m1", "vendor/m2"), got.drop(2).map { it.model })
        assertEquals("配置是空的，没解析到方案", AiConfig.importProfilesJson(app, """{"profiles":[]}"""))
        assertEquals("没读到可用字段（至少要 baseUrl + apiKey + model）", AiConfig.importProfilesJson(app, """{"note":"x"}"""))
        assertTrue(AiConfig.importProfilesJson(app, "baseUrl: x").startsWith("导入失败：JSON 格式不对"))
        // The three failed imports add nothing, so the four earlier profiles remain.
        assertEquals(4, AiConfig.profileList(app).size)
    }

    /**
     * Of five keys, the disabled one and the one bound to another base URL are excluded, leaving
     * three. A key with no base URL stays a candidate.
     */
    @Test fun rotationDrawsLiveKeysFirstAndNeverDisabledOrOtherHostKeys() {
        AiConfig.load(app)
        KeyPool.save(listOf(
            ApiKeyInfo("a", "dead", status = KeyStatus.UNAVAILABLE, baseUrl = url), ApiKeyInfo("b", "new"),
            ApiKeyInfo("c", "live", status = KeyStatus.AVAILABLE, baseUrl = url),
            ApiKeyInfo("d", "off", isEnabled = false, status = KeyStatus.AVAILABLE),
            ApiKeyInfo("e", "elsewhere", status = KeyStatus.AVAILABLE, baseUrl = "https://other.example/v1")))
        KeyPool.useMulti = true
        assertEquals(3, KeyPool.candidateCount())
        // Live keys come first, then untested ones, then dead ones, and the draw wraps back to the
        // live key on the fourth call.
        assertEquals(listOf("live", "new", "dead", "live"), List(4) { KeyPool.nextKey() })
        KeyPool.useMulti = false
        // With multi-key mode off, the single key from setup is used.
        assertEquals("sk-stand-in-1", KeyPool.nextKey())
    }
}
