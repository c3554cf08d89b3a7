/*
 * The app's root composable: the theme, the server gate, the four tabs over the bottom bar, and the
 * overlays drawn last. The startup duties run once, before the first tab is drawn.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 当前打开的面板（MCP / 技能市场 / 世界书 / 生图生视频 / 模型方案 / 技能 / 记忆），null = 关闭 */
val openSheet: MutableState<String?> = mutableStateOf(null)

/**
 * The list index is the tab number: 0 chat, 1 story, 2 community, 3 settings. The when below and
 * the badge list both rely on this order.
 */
private val TABS = listOf("AI 对话" to "💬", "剧情" to "📖", "社区" to "🌐", "设置" to "⚙")

/** 启动时：记下 app Context，读回上次正在编辑的故事（current 工作区）。 */
private fun startUp(ctx: Context) {
    // The application context is kept because it outlives the activity.
    ProjectIo.APP = ctx.applicationContext
    AiConfig.load(ctx)
    StoryProject.loadJsonFile(File(StoryTabs.curDir(ctx), "project.json"))
}

@Composable
fun StoryApp() {
    val ctx = LocalContext.current
    // startUp runs once per composition lifetime, inside remember, before any tab below is
    // composed.
    remember { startUp(ctx) }
    var tab by remember { mutableStateOf(0) }
    // prevTab is where the community page's back action returns.
    var prevTab by remember { mutableStateOf(0) }
    var unread by remember { mutableStateOf(0) }
    // 不在社区页时长轮询看过的最后一条之后的新消息，数进「社区」的未读角标（没进过社区则不轮询）
    LaunchedEffect(tab == 2) {
        var after = ZalvebexServer.lastSeenMsg
        while (tab != 2 && after >= 0) {
            val r = withContext(Dispatchers.IO) { ZalvebexServer.chatWait(after) }
            val ids = r?.optJSONArray("msgs")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optLong("id") } }
            if (ids == null) delay(3000) else { unread += ids.size; after = ids.maxOrNull() ?: after }
        }
    }
    WTheme {
        BootGate {
            Box(Modifier.fillMaxSize()) {
                WPageBackground {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxWidth().weight(1f)) {
                            when (tab) {
                                // AI chat
                                0 -> ChatScreen(onProjectChanged = { StoryProject.saveToDir(StoryTabs.curDir(ctx)) })

                                // story
                                1 -> StoryTab()

                                // community
                                2 -> CommunityScreen(StoryTabs.lastBound(ctx) ?: "未命名", onBack = { tab = prevTab },
                                    onSeen = { ZalvebexServer.lastSeenMsg = it; unread = 0 }, onImported = { tab = 1 })

                                // settings
                                else -> SettingsTab()
                            }
                        }
                        // The badge list follows TABS order, and only community carries a count.
                        WUi.WBottomBar(TABS.mapIndexed { i, (label, icon) -> Triple(label, icon, i == tab) }, badge = listOf(0, 0, unread, 0)) {
                            // prevTab changes only on a real switch, so tapping the current tab
                            // keeps it.
                            if (it != tab) prevTab = tab; tab = it }
                    }
                }
                // overlays, drawn last
                editingNode.value?.let { n -> NodeEditDialog(n, { editingNode.value = null }) { saveEditedNode(ctx, it) } }

                // the open sheet
                if (openSheet.value == "image") ImageGenSheet(onDismiss = { openSheet.value = null })
                // Children of the Box drawn later sit on top, so the toast is above the tabs and
                // the image sheet, and TutorialDialog is above everything.
                SettingsSheets()
                // onOpenProfiles closes this dialog before opening the profiles sheet.
                if (aiSettingsOpen.value) AiSettingsDialog(onDismiss = { aiSettingsOpen.value = false }, onToast = { settingsToast.value = it },
                    onOpenProfiles = { aiSettingsOpen.value = false; openSheet.value = "profiles" })

                Help.page.value?.let { TutorialDialog(onDismiss = { Help.close() }, startPage = it) }
            }
        }
    }
}
