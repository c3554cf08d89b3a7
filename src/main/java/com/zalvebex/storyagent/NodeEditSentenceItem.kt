/*
 * Renders one editable row of a sentence list inside a lazy list, using two parallel lists held in
 * MutableState: sentences holds the text, and sentenceImages holds an image reference string or a
 * blank at the same position. Every edit copies the current list, changes the copy and assigns it
 * back to .value, so Compose sees a new value and recomposes. The image list may be shorter than
 * the sentence list, so reads use getOrNull and writes first pad it with blanks. The picker
 * buttons store the row index in pickTarget before launching imgPicker or vidPicker, so the shared
 * state names this row when a result comes back.
 */
package com.zalvebex.storyagent

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One sentence row as lazy list item content, called as Content(index) inside an items block like
 * NodeEditDialogItem; all of its state comes in through the constructor and is shared with the
 * caller.
 */
class NodeEditSentenceItem(
    private val sentenceImages: MutableState<List<String>>,
    private val imgPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val sentences: MutableState<List<String>>,
    private val pickTarget: MutableState<Int>,
    private val vidPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    /**
     * The text field and the counter read sentences.value[index] directly, so index must be a
     * valid position in sentences.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
                                                // getOrNull returns null when sentenceImages has
                                                // fewer than index + 1 entries, and that case is
                                                // treated the same as a blank entry.
                                                val th = sentenceImages.value.getOrNull(index)
                                                // hasImg drives the row tint, the colour of the
                                                // image button and its label.
                                                val hasImg = !th.isNullOrBlank()
                                                Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                                    .clip(RoundedCornerShape(10.dp))
                                                    .background(Color(if (hasImg) 0x0FF06292 else 0x0A8A4A5A))
                                                    .padding(horizontal = 8.dp, vertical = 5.dp)) {
                                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                        Text("${index + 1}.", color = Color(0x998A4A5A), fontSize = 11.sp, modifier = Modifier.width(20.dp))
                                                        // Typing replaces only entry index in a copy of the
                                                        // list, so the sentence count stays the same and
                                                        // sentenceImages is not touched.
                                                        OutlinedTextField(value = sentences.value[index],
                                                            onValueChange = { v -> val ns = sentences.value.toMutableList(); ns[index] = v; sentences.value = ns },
                                                            modifier = Modifier.weight(1f),
                                                            textStyle = TextStyle(fontSize = 13.sp))
                                                        // 图 / 图✓
                                                        Box(Modifier.padding(start = 4.dp).size(28.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(if (hasImg) Color(0xE64FC3F7) else Color(0x334FC3F7))
                                                            .clickable { pickTarget.value = index; imgPicker.launch("image/*") },
                                                            contentAlignment = Alignment.Center) {
                                                            Text(if (hasImg) "✓" else "图", color = Color(0xFF3A7EA8), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                                        }
                                                        // 删
                                                        Box(Modifier.padding(start = 6.dp).size(28.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x33F44336)).clickable {
                                                                // Removing by position from both lists keeps them
                                                                // aligned, and nothing is removed from
                                                                // sentenceImages if it has fewer than index + 1
                                                                // entries. Example: sentences [a, b, c] with images
                                                                // [x], deleting index 2, gives sentences [a, b] and
                                                                // images [x].
                                                                val ns = sentences.value.filterIndexed { i, _ -> i != index }; sentences.value = ns
                                                                val ni = sentenceImages.value.filterIndexed { i, _ -> i != index }; sentenceImages.value = ni
                                                            }, contentAlignment = Alignment.Center) {
                                                            Text("×", color = Color(0xFFE53935), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                                        }
                                                    }
                                                    // —— 段落操作条（上移/下移/复制/插入）
                                                    Row(modifier = Modifier.padding(start = 22.dp, top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                                        // The move buttons pass both lists and a step of -1
                                                        // or 1 to moveSentence, which does the reordering.
                                                        Box(Modifier.padding(start = 2.dp).size(26.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x228A4A5A)).clickable { moveSentence(sentences, sentenceImages, index, -1) },
                                                            contentAlignment = Alignment.Center) { Text("↑", color = Color(0xFF7A3A4A), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                                                        Box(Modifier.padding(start = 4.dp).size(26.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x228A4A5A)).clickable { moveSentence(sentences, sentenceImages, index, 1) },
                                                            contentAlignment = Alignment.Center) { Text("↓", color = Color(0xFF7A3A4A), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                                                        // Duplication is handed to dupSentence in the same
                                                        // way, with both lists and this index.
                                                        Box(Modifier.padding(start = 4.dp).size(26.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x22E98CA8)).clickable { dupSentence(sentences, sentenceImages, index) },
                                                            contentAlignment = Alignment.Center) { Text("⧉", color = Color(0xFF6A3A5A), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                                                        Box(Modifier.padding(start = 4.dp).size(26.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x1F61C784)).clickable {
                                                                // Inserts an empty sentence directly after this one.
                                                                val ns = sentences.value.toMutableList(); ns.add(index + 1, ""); sentences.value = ns
                                                                val ni = sentenceImages.value.toMutableList()
                                                                // Padding with blanks up to index + 1 entries makes
                                                                // add(index + 1) valid and puts the new blank image
                                                                // beside the new sentence. Example: images [] with
                                                                // index 2 are padded to three blanks, and the insert
                                                                // makes four.
                                                                while (ni.size <= index) ni.add(""); ni.add(index + 1, ""); sentenceImages.value = ni
                                                            }, contentAlignment = Alignment.Center) { Text("＋", color = Color(0xFF2E6B45), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                                                        // 子段视频：挂在第 index 句下
                                                        Box(Modifier.padding(start = 4.dp).size(26.dp).clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0x229C7BD8)).clickable { pickTarget.value = index; vidPicker.launch("video/*") },
                                                            contentAlignment = Alignment.Center) { Text("影", color = Color(0xFF6A4A8A), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                                        // Counts the characters of the trimmed sentence, so
                                                        // leading and trailing spaces do not add to the
                                                        // figure.
                                                        Text("  ${sentences.value[index].trim().length} 字 · 上移/下移/复制/插入", color = Color(0x668A4A5A), fontSize = 9.sp)
                                                    }
                                                    // A missing entry falls back to an empty string
                                                    // here, so the blank check covers both null and
                                                    // blank.
                                                    val th2 = sentenceImages.value.getOrNull(index) ?: ""
                                                    if (th2.isBlank()) Text("未配图（点「图」从相册选，一句一图）", color = Color(0x698A4A5A), fontSize = 9.sp)
                                                    else Row(verticalAlignment = Alignment.CenterVertically) {
                                                        // Shows only the part after the last slash, cut to
                                                        // 20 characters; for example, a/b/photo.jpg shows as
                                                        // photo.jpg.
                                                        Text("🖼 ${th2.substringAfterLast('/').take(20)}", color = Color(0xFF3A7EA8), fontSize = 10.sp, modifier = Modifier.weight(1f))
                                                        // Clearing writes a blank instead of removing the
                                                        // entry, so later images keep their positions; the
                                                        // padding keeps index within range.
                                                        Text("清图", color = Color(0xFFE53935), fontSize = 10.sp, modifier = Modifier.clickable {
                                                            val ni = sentenceImages.value.toMutableList()
                                                            while (ni.size <= index) ni.add(""); ni[index] = ""; sentenceImages.value = ni
                                                        }.padding(horizontal = 6.dp))
                                                    }
                                                }
    }
}
