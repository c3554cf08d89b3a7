/*
 * Renders the mini-game controls inside a lazy list item: a row of three chips that write a fixed
 * game key into miniGame, then one route entry for the win branch and one for the lose branch. All
 * four values are MutableState objects passed in by the owner, so each tap or edit writes straight
 * through and recomposes anything that reads them. Each route entry has a free-text field plus a
 * button that stores "win" or "lose" in pickingRoute.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 小游戏设置 + 胜/负分支路由编辑区。
 * 直接读写 Dialog 的状态。
 */
internal class NodeEditDialogItem(
    private val miniGame: MutableState<String>,
    private val miniGameWin: MutableState<String>,
    private val pickingRoute: MutableState<String?>,
    private val miniGameLose: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        Text("小游戏设置", color = Color(0xFF8A4A5A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is the stored key, then the visible label. The key is what goes into
            // miniGame, so a value outside these three leaves no chip highlighted.
            listOf("BASKETBALL" to "投篮", "EXAM" to "月考", "SHOOTING" to "枪战").forEach { (g, label) ->
                val sel = miniGame.value == g
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(9.dp))
                        .background(if (sel) Color(0xE64FC3F7) else Color(0x334FC3F7))
                        .clickable { miniGame.value = g }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) {
                    Text(label, color = if (sel) Color.White else Color(0xFF5A8AA8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Each keystroke is written directly into miniGameWin; no node name is checked here.
        Field("赢之后去哪个节点", miniGameWin.value, { miniGameWin.value = it })
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFE98CA8))
                .clickable { pickingRoute.value = "win" }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Text("选一个节点", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Field("输之后去哪个节点", miniGameLose.value, { miniGameLose.value = it })
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFE98CA8))
                .clickable { pickingRoute.value = "lose" }
                .padding(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Text("选一个节点", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }

}
