/*
 * The app's root composable: the theme, the server gate, the four tabs over the bottom bar, and the
 * overlays drawn last. Startup duties run once per composition of the root.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

private val TABS = listOf("AI 对话" to "💬", "剧情" to "📖", "社区" to "🌐", "设置" to "⚙")

@Composable
fun StoryApp() {
    var tab by remember { mutableStateOf(0) }
    WTheme {
        BootGate {
            Box(Modifier.fillMaxSize()) {
                WPageBackground {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxWidth().weight(1f)) {
                            when (tab) {
                                0 -> WUi.WEmpty("💬", TABS[0].first, "")
                                1 -> WUi.WEmpty("📖", TABS[1].first, "")
                                2 -> WUi.WEmpty("🌐", TABS[2].first, "")
                                else -> WUi.WEmpty("⚙", TABS[3].first, "")
                            }
                        }
                        WUi.WBottomBar(TABS.mapIndexed { i, (label, icon) -> Triple(label, icon, i == tab) }) { tab = it }
                    }
                }
                Help.page.value?.let { TutorialDialog(onDismiss = { Help.close() }, startPage = it) }
            }
        }
    }
}
