/*
 * Renders a bottom-sheet manager for keyword-triggered setting cards kept in WorldBook, with a
 * live hit tester and inline forms to edit, delete and add cards. Entries are read once for each
 * value of a local tick counter. Every write goes through WorldBook (replaceAll for edit and
 * delete, add for new cards) and then bumps tick, so the list and the hit set are recomputed. Rows
 * are addressed by their position in that list, so editingIdx, the hit set and the save and delete
 * handlers all share one index space. The edit form and the add form keep separate drafts, so both
 * can be open at the same time.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank
import kotlin.text.startsWith

/**
 * 设定卡管理 · 底部抽屉：
 * - 加条目：填「关键词 + 内容」，关键词可多个用 、或空格分隔；只有它们出现在对话里，
 *   内容才会注入给 AI；
 * - 测试命中：输一句话，实时显示会命中哪几条；
 * - 条目旁编辑/删除。改动走 [WorldBook]。
 */

@Composable
fun WorldBookSheet(onDismiss: () -> Unit) {
    // tick 用来在增删改后强制重组（WorldBook 是 object，读完要手动拉一遍）
    var tick by remember { mutableStateOf(0) }
    // The list is re-read only when tick changes, so a WorldBook write that does not bump tick
    // stays invisible here.
    val entries = remember(tick) { WorldBook.list(null) }

    // 当前在编辑的条目下标（-1 = 没在编辑）+ 新增模式开关
    var editingIdx by remember { mutableStateOf(-1) }
    // Set to true by the bottom add button, and back to false by a successful save or by cancel.
    var adding by remember { mutableStateOf(false) }

    // 测试命中
    var testText by remember { mutableStateOf("") }
    // Also keyed on tick, because hit indices point into entries and must be rebuilt whenever the
    // list is re-read.
    val hits = remember(testText, tick) {
        // A blank test sentence matches nothing. Otherwise an entry hits when any of its keys is a
        // case-sensitive substring of the sentence. For example, keys 主角 and 林晚 against 林晚推开门 give
        // a hit. The sentence is never split into words.
        if (testText.isBlank()) emptySet<Int>()
        else entries.mapIndexedNotNull { i, e -> if (e.keys.any { testText.contains(it) }) i else null }.toSet()
    }

    // 编辑框 / 新增框的草稿
    var eKeys by remember { mutableStateOf("") }
    // Draft for the row being edited, filled from that entry when its edit link is tapped. Cancel
    // leaves it as is, and the next edit overwrites it.
    var eBody by remember { mutableStateOf("") }
    // Draft for a new card. It is cleared on a successful add and on cancel, and kept when the add
    // fails so the user can correct it.
    var nKeys by remember { mutableStateOf("") }
    var nBody by remember { mutableStateOf("") }
    // One status line shared by all actions. An empty string hides it, and opening an edit or the
    // add form clears it.
    var toast by remember { mutableStateOf("") }

    // Full-screen dimmed backdrop whose tap calls onDismiss. The sheet sits against its bottom
    // edge.
    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The sheet takes 85% of the available height, and the scrolling list inside gets whatever
        // space the fixed rows leave, through weight.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9))
                .clickable(enabled = false) {}
                .padding(14.dp)
        ) {
            // ── 标题行 ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📖 世界书", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF8A4A5A), modifier = Modifier.weight(1f))
                Text("关闭", fontSize = 12.sp, color = Color(0xFFE5526E),
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onDismiss).padding(horizontal = 8.dp, vertical = 4.dp))
            }
            // The count shows entries as last read, so it changes only after tick is bumped.
            Text(
                "设定卡：聊到关键词才注入给 AI，平时一个字都不占上下文。${entries.size} 条",
                fontSize = 10.sp, color = Color(0x998A4A5A)
            )
            Spacer(Modifier.height(8.dp))

            // ── 测试栏：输一句话看会命中哪几条 ──
            BasicTextField(
                value = testText, onValueChange = { testText = it },
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(Color.White)
                    .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
                cursorBrush = SolidColor(Color(0xFFFF4D94))
            )
            if (testText.isNotBlank()) {
                // Each hit is shown by its first key only, in list order, because toSet keeps
                // insertion order. For example, hits on rows 0 and 2 with first keys 主角 and 学校
                // show 命中 2 条 → 主角、学校.
                val hitText = if (hits.isEmpty()) "✕ 这句话不会注入任何设定卡"
                         else "✓ 命中 ${hits.size} 条 → " + hits.joinToString("、") { entries[it].keys.first() }
                Text(
                    hitText,
                    fontSize = 11.sp,
                    color = if (hits.isEmpty()) Color(0xFF9E9E9E) else Color(0xFF2E7D32),
                    modifier = Modifier.padding(top = 3.dp, bottom = 4.dp)
                )
            }
            if (toast.isNotBlank()) {
                Text(toast, fontSize = 11.sp, color = Color(0xFFE5526E), modifier = Modifier.padding(top = 3.dp))
            }
            Spacer(Modifier.height(6.dp))

            // 空态引导
            if (entries.isEmpty()) {
                // Shown only while WorldBook returns no entries. The test bar and the add button
                // stay usable.
                Text(
                    "还没有设定卡。比如加一条：关键词「主角、林晚」→ 内容「林晚：17岁，怕黑，说话简短」\n以后 AI 写到林晚就会自动记得这些设定。",
                    fontSize = 12.sp, color = Color(0x888A4A5A), lineHeight = 18.sp,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
                )
            }

            // ── 条目列表 ──
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Each row renders either as the edit form, when editingIdx equals its index, or
                // as a read-only card tinted green when its index is in hits.
                entries.forEachIndexed { i, e ->
                    val isHit = i in hits
                    if (editingIdx == i) {
                        // 编辑态
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFF0F5))
                                .border(1.5.dp, Color(0xFFFF4D94), RoundedCornerShape(10.dp)).padding(10.dp)
                        ) {
                            Text("关键词（、或空格分隔）", fontSize = 10.sp, color = Color(0xFF8A4A5A))
                            BasicTextField(
                                value = eKeys, onValueChange = { eKeys = it },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                    .clip(RoundedCornerShape(8.dp)).background(Color.White)
                                    .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp, 6.dp),
                                textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
                                cursorBrush = SolidColor(Color(0xFFFF4D94))
                            )
                            Text("设定内容", fontSize = 10.sp, color = Color(0xFF8A4A5A))
                            BasicTextField(
                                value = eBody, onValueChange = { eBody = it },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 70.dp)
                                    .clip(RoundedCornerShape(8.dp)).background(Color.White)
                                    .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp, 6.dp),
                                textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
                                cursorBrush = SolidColor(Color(0xFFFF4D94))
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                                // Saving needs at least one key from WorldBook.parseKeys and a
                                // non-blank body. Otherwise only the toast changes and the form
                                // stays open.
                                Button(onClick = {
                                    val ks = WorldBook.parseKeys(eKeys)
                                    if (ks.isEmpty() || eBody.isBlank()) { toast = "关键词和内容都不能为空"; }
                                    else {
                                        // The list is fetched again instead of reusing entries,
                                        // slot i is overwritten with a new Entry holding the
                                        // parsed keys and trimmed body, and the whole list is
                                        // written back.
                                        val cur = WorldBook.list(null).toMutableList()
                                        cur[i] = WorldBook.Entry(ks, eBody.trim())
                                        WorldBook.replaceAll(null, cur)
                                        // Closing the form and bumping tick makes the sheet
                                        // re-read the saved list.
                                        editingIdx = -1; tick++; toast = "已保存"
                                    }
                                }, contentPadding = PaddingValues(14.dp, 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8)))
                                { Text("保存", color = Color.White, fontWeight = FontWeight.Bold) }
                                // Cancel only closes the form. Nothing is written, and the drafts
                                // keep their text.
                                Button(onClick = { editingIdx = -1 }, contentPadding = PaddingValues(14.dp, 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0x33000000)))
                                { Text("取消", color = Color(0xFF888888)) }
                            }
                        }
                    } else {
                        // 展示态
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
                                .background(if (isHit) Color(0xFFE8F5E9) else Color.White)
                                .border(if (isHit) 1.5.dp else 1.dp, if (isHit) Color(0xFF4CAF50) else Color(0x33FF8FB3), RoundedCornerShape(10.dp))
                                .padding(10.dp, 8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "🔑 " + e.keys.joinToString("、"),
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    color = if (isHit) Color(0xFF2E7D32) else Color(0xFF8A4A5A),
                                    modifier = Modifier.weight(1f)
                                )
                                Text("编辑", fontSize = 11.sp, color = Color(0xFFE5526E),
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                                        // Fills the drafts from this entry, with keys joined by 、,
                                        // and switches this row to the edit form. Only one row can
                                        // be edited at a time, since editingIdx holds a single
                                        // index.
                                        editingIdx = i; eKeys = e.keys.joinToString("、"); eBody = e.content; toast = ""
                                    }.padding(8.dp, 3.dp))
                                Text("删", fontSize = 11.sp, color = Color(0xFFE53935),
                                    modifier = Modifier.padding(start = 6.dp).clip(RoundedCornerShape(6.dp)).clickable {
                                        // Delete rebuilds the list without index i from a fresh
                                        // read and writes it back with replaceAll. There is no
                                        // confirmation step.
                                        val cur = WorldBook.list(null).filterIndexed { j, _ -> j != i }
                                        WorldBook.replaceAll(null, cur)
                                        if (editingIdx == i) editingIdx = -1
                                        // Bumping tick re-reads the shorter list, so every later
                                        // row moves up one index.
                                        tick++; toast = "已删除"
                                    }.padding(8.dp, 3.dp))
                            }
                            // The body preview stops at four lines. The full text appears only in
                            // the edit form.
                            Text(e.content, fontSize = 12.sp, lineHeight = 17.sp, color = Color(0xFF3A2530), maxLines = 4, modifier = Modifier.padding(top = 3.dp))
                        }
                    }
                }

                Spacer(Modifier.height(6.dp))

                // ── 加一条 ──
                if (adding) {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFF8FA))
                            .border(1.5.dp, Color(0xFFFF8FB3), RoundedCornerShape(10.dp)).padding(10.dp)
                    ) {
                        Text("新条目 · 关键词（、或空格分隔）", fontSize = 10.sp, color = Color(0xFF8A4A5A))
                        BasicTextField(
                            value = nKeys, onValueChange = { nKeys = it },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                                .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp, 6.dp),
                            textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
                            cursorBrush = SolidColor(Color(0xFFFF4D94))
                        )
                        Text("设定内容", fontSize = 10.sp, color = Color(0xFF8A4A5A))
                        BasicTextField(
                            value = nBody, onValueChange = { nBody = it },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 60.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)
                                .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp, 6.dp),
                            textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
                            cursorBrush = SolidColor(Color(0xFFFF4D94))
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                            // WorldBook.add takes the raw drafts and returns a message. The form
                            // closes and its drafts clear only when that message begins with 已进;
                            // any other message is just shown as the toast.
                            Button(onClick = {
                                val msg = WorldBook.add(null, nKeys, nBody)
                                if (msg.startsWith("已进")) { adding = false; nKeys = ""; nBody = ""; tick++; toast = msg }
                                else toast = msg
                            }, contentPadding = PaddingValues(14.dp, 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8)))
                            { Text("保存", color = Color.White, fontWeight = FontWeight.Bold) }
                            // Cancel closes the add form and discards its drafts without writing
                            // anything.
                            Button(onClick = { adding = false; nKeys = ""; nBody = "" }, contentPadding = PaddingValues(14.dp, 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0x33000000)))
                            { Text("取消", color = Color(0xFF888888)) }
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the add form at the end of the scrolling list and clears any old toast. An
                // open edit form stays open.
                Button(onClick = { adding = true; toast = "" },
                    modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0x33E98CA8)))
                { Text("＋ 添加设定卡", color = Color(0xFF8A4A5A), fontWeight = FontWeight.Bold) }
                // 完成 only dismisses the sheet. Nothing is pending, because each save or delete is
                // written to WorldBook the moment it is tapped.
                Button(onClick = onDismiss, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8)))
                { Text("完成", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
