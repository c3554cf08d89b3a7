/*
 * Checks app start against the community server: device registration storing its secret, the
 * banned-device panel and its recheck, re-registration after a stale secret together with the
 * daily quota gate, and tutorial paging.
 */
package com.zalvebex.storyagent

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.servers.CommunityServer

class StartTest : AppTest() {
    @Test fun startRegistersTheDeviceAndOpensTheTabs() {
        val host = launch()
        host.waitText("剧情")
        val device = community.devices[ZalvebexServer.deviceId]!!
        assertEquals(device.secret, app.getSharedPreferences("zalvebex_server", Context.MODE_PRIVATE).getString("secret", ""))
        host.clickText("设置")
        // After the click, the settings text appears on two nodes.
        host.waitFor("the settings tab") { host.allNodes().count { host.textOf(it) == "设置" } == 2 }
    }

    @Test fun aBannedDeviceSeesThePanelAndChecksAgain() {
        ZalvebexServer.init(app)
        community.banned += ZalvebexServer.deviceId
        val host = launch()
        host.waitText("该设备已被停用")
        community.banned.clear()
        host.clickText("重新检测")
        host.waitText("剧情")
    }

    @Test fun aStaleSecretRegistersAgainAndTheGateCountsTheDay() {
        val prefs = app.getSharedPreferences("zalvebex_server", Context.MODE_PRIVATE)
        prefs.edit().putString("secret", "stale").commit()
        ZalvebexServer.init(app)
        // The server holds a different secret for this id, so the stored "stale" secret no longer
        // matches and sync must register again.
        community.devices[ZalvebexServer.deviceId] = CommunityServer.Device(ZalvebexServer.deviceId, "", "other")
        assertEquals("ok", ZalvebexServer.sync())
        assertEquals(community.devices[ZalvebexServer.deviceId]!!.secret, prefs.getString("secret", ""))
        community.quota = 1
        // With a quota of 1, the first call passes (null) and the second is refused, naming the 1
        // call already made.
        assertNull(ZalvebexServer.gate("chat", "m"))
        assertTrue(ZalvebexServer.gate("chat", "m")!!.contains("今日额度用完了（已调 1 次）"))
    }

    @Test fun theTutorialOpensOnItsChapterAndPages() {
        val host = launch()
        host.waitText("剧情")
        Help.open(Help.STORY)
        host.waitText(TUTORIALS[Help.STORY].title)
        host.clickText("下一篇")
        host.assertText(TUTORIALS[Help.STORY + 1].title)
        // Two back steps from the page after STORY end on the first tutorial.
        host.clickText("上一篇"); host.clickText("上一篇")
        host.assertText(TUTORIALS[0].title)
        host.clickText("关闭")
        assertNull(Help.page.value)
    }
}
