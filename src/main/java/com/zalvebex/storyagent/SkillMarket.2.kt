/*
 * Shows a bottom sheet where the user installs skills, either from the built-in
 * SkillMarket.catalog or from a pasted URL, and reports every outcome through onToast. A catalog
 * item is marked installed when its prompt text matches the prompt of some skill in Skills.all().
 * That set is rebuilt whenever tick changes, and both install paths bump tick afterwards so the
 * markers refresh. The URL path fetches on the IO dispatcher inside a coroutine tied to this
 * composition, then hands the result to SkillMarket.installFetched.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MarketSheet(onDismiss: () -> Unit, onToast: (String) -> Unit) {
    // Holds the raw field text; it is trimmed only when the fetch button is pressed.
    var url by remember { mutableStateOf("") }
    var tick by remember { mutableStateOf(0) } // 变装后刷新「已装」标记
    val scope = rememberCoroutineScope()
    // Keyed on tick so the set is rebuilt after installs; without the key it would be computed
    // once and the markers would stay stale. Matching is by exact prompt text, not id or name, so
    // any existing skill with an identical prompt marks the catalog item as installed.
    val installed = remember(tick) { Skills.all().map { it.prompt }.toHashSet() }

    // Tapping the dimmed backdrop anywhere outside the sheet calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty clickable on the sheet consumes taps, so presses inside the sheet never reach
        // the backdrop's onDismiss. The sheet takes 80% of the screen height.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.8f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9)).clickable {}.padding(14.dp)
        ) {
            Text("技能市场", color = Color(0xFF8A4A5A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("精选技能一键装；也可贴 GitHub raw 链接装 SKILL.md（需翻墙）", color = Color(0x998A4A5A), fontSize = 10.sp)
            Spacer(Modifier.height(8.dp))

            // weight(1f) gives the scrolling list only the space left over, so the URL row and
            // close button below it stay on screen however long the catalog is.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                SkillMarket.catalog.forEach { item ->
                    val has = item.prompt in installed
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                            .background(if (has) Color(0x22CCFFCC) else Color.White)
                            .clickable {
                                // A tap on an installed item only shows a hint. tick is still
                                // incremented in both branches, which merely rebuilds the set.
                                if (!has) onToast(SkillMarket.install(item)) else onToast("「${item.name}」已经装过了，去技能面板开关")
                                tick++
                            }.padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.name, Modifier.weight(1f), color = Color(0xFF3F2A32), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(if (has) "✓ 已装" else "＋ 一键装", color = if (has) Color(0xFF2E7D32) else Color(0xFFFF4D94), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(item.desc, color = Color(0x998A4A5A), fontSize = 11.sp, lineHeight = 15.sp)
                        Text(item.tag, color = Color(0xAA7A9AA5), fontSize = 9.sp)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("从 URL 安装（GitHub raw 链接）", color = Color(0xFF8A4A5A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = url, onValueChange = { url = it }, modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 11.sp), singleLine = true,
                    placeholder = { Text("https://raw.githubusercontent.com/.../SKILL.md") },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFFE98CA8))
                )
                Spacer(Modifier.width(8.dp))
                // Blank or whitespace-only input returns silently, with no toast and no coroutine.
                Button(onClick = {
                    val u = url.trim(); if (u.isEmpty()) return@Button
                    val before = Skills.all().map { it.id }.toHashSet()
                    scope.launch {
                        onToast("拉取中…（最长 20 秒）")
                        val res = try {
                            // The network call runs on Dispatchers.IO. withContext then resumes on
                            // the scope's dispatcher, so onToast and tick++ below run back on the
                            // UI side.
                            Result.success(withContext(Dispatchers.IO) { SkillMarket.fetch(u) })
                        } catch (e: Exception) {
                            Result.failure(e)
                        }
                        // On success the message returned by installFetched is shown and tick
                        // refreshes the installed markers.
                        res.onSuccess { fetched -> onToast(SkillMarket.installFetched(fetched, before)); tick++ }
                            .onFailure { e -> onToast("装失败：" + (e.message ?: "网络错误，检查链接/翻墙")) }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8))) { Text("拉取装") }
            }
            Spacer(Modifier.height(8.dp))
            // Uses the same onDismiss as the backdrop, so both ways of closing behave identically.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xCCFFFFFF)),
                border = BorderStroke(1.dp, Color(0x88FF8FB3))) { Text("关闭", color = Color.DarkGray, fontWeight = FontWeight.Bold) }
        }
    }
}
