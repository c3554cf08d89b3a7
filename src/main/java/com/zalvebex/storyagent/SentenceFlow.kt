/*
 * Renders a story's nodes as a reading view: a horizontal row of tabs picks one node, and below it
 * that node's sentences run top to bottom as cards, followed by its ending marker and its options
 * as branch rows. Which node is shown comes from local state when the user has clicked a tab or
 * option, and otherwise from the caller's selectedId. Clicking an image caption opens
 * ImagePreview, which loads the file and decodes it once per path.
 */
package com.zalvebex.storyagent

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** 句子流：每个节点一条线，线里的句子自上而下排开，节点的选项显示为分叉。 */
@Composable
fun SentenceFlow(
    nodes: List<StoryProject.Node>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Falls back to the first node when selectedId is null or matches no node, so cur is null only
    // when nodes is empty.
    val cur = nodes.firstOrNull { it.id == selectedId } ?: nodes.firstOrNull()
    // Local choice, initially null, so the view follows selectedId until a tab or option is
    // clicked; the remember has no key, so a chosen id survives changes to nodes.
    var sel by remember { mutableStateOf<String?>(null) }
    // An id that is no longer in nodes, such as an option target with no matching node, makes this
    // fall back to cur instead of showing nothing.
    val selNode = nodes.firstOrNull { it.id == sel } ?: cur
    var preview by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxSize().background(Color(0xFFF7F9FC))) {
        // Reached only when nodes is empty, so everything below can treat selNode as non-null.
        if (selNode == null) {
            Text("项目还是空的：双击空白处新建节点，或点「AI」让助手搭一条线", color = Color(0x668A4A5A),
                fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
            return@Column
        }
        // tab 切线（节点）
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            nodes.forEach { n ->
                val on = n.id == selNode.id
                // Example: id "A", title "Hello World", 3 sentences gives "A · Hello  (3)", since
                // take(6) keeps "Hello " with its trailing space; the title is left out when it is
                // blank or equals the id.
                Text("${n.id}${if (n.title.isNotBlank() && n.title != n.id) " · " + n.title.take(6) else ""}" +
                        if (n.sentences.isNotEmpty()) " (${n.sentences.size})" else "",
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (on) Color.White else Color(0xFF8A4A5A),
                    modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (on) Color(0xFFE98CA8) else Color(0x14FF8FB3))
                        .clickable { sel = n.id }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        // 主线：句子自上而下流过
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
            Text("${selNode.id}  ${selNode.title.ifBlank { "（没写标题）" }}  ·  ${selNode.sentences.size} 句" +
                    if (selNode.options.isNotEmpty()) "  ·  ${selNode.options.size} 个选项" else "",
                color = Color(0xFF3A2530), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            // A plain local, not state: it is rebuilt on each pass through the loop and carries
            // whether the previous sentence had an image, which sets the connector colour.
            var prevHadImg = false
            selNode.sentences.forEachIndexed { i, line ->
                val img = selNode.sentenceImages.getOrNull(i).orEmpty()
                // The connector goes between cards, so the first sentence gets none.
                if (i > 0) {
                    Row(Modifier.padding(start = 24.dp)) {
                        Box(Modifier.width(2.dp).height(12.dp).background(if (prevHadImg) Color(0xFF4FC3F7) else Color(0x66E98CA8)))
                    }
                }
                // Updated only after the connector is drawn, so that connector reflects the
                // previous sentence and not this one.
                prevHadImg = img.isNotBlank()
                // The thicker border marks that the shown node is the caller's selection; clicking
                // reports the shown node through onSelect but leaves sel unchanged.
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(if (img.isNotBlank()) Color(0xFFF0FAFF) else Color.White)
                    .border(if (selNode.id == selectedId) 2.dp else 1.dp,
                        if (img.isNotBlank()) Color(0x664FC3F7) else Color(0x14FF8FB3), RoundedCornerShape(14.dp))
                    .clickable { onSelect(selNode.id) }
                    .padding(horizontal = 12.dp, vertical = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFE98CA8)).padding(horizontal = 5.dp, vertical = 1.dp))
                        Spacer(Modifier.width(7.dp))
                        Text(if (line.isBlank()) "（空句子）" else line,
                            color = if (line.isBlank()) Color(0x448A4A5A) else Color(0xFF3F2A32), fontSize = 13.sp,
                            lineHeight = 19.sp, modifier = Modifier.weight(1f))
                        // The count is the trimmed string's length in UTF-16 units, so surrounding
                        // whitespace is not counted.
                        if (line.isNotBlank()) Text("${line.trim().length} 字", color = Color(0x558A4A5A), fontSize = 9.sp,
                            modifier = Modifier.padding(start = 6.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    if (img.isNotBlank()) {
                        // Only the part after the last '/' is shown, cut to 26 characters;
                        // clicking stores the full path, which opens the dialog below.
                        Text("🖼 " + img.substringAfterLast('/').take(26) + "（点开看图）",
                            color = Color(0xFF1565C0), fontSize = 9.sp, maxLines = 1,
                            modifier = Modifier.clickable { preview = img })
                    } else {
                        Text("· 无图", color = Color(0x338A4A5A), fontSize = 9.sp)
                    }
                }
            }
            if (selNode.isEnding) {
                Spacer(Modifier.height(8.dp))
                // A null endingTitle shows "终".
                Text("🏁 结局：" + (selNode.endingTitle ?: "终"),
                    color = Color(0xFFEF9A9A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // 分叉选项：点了切到那条线
            if (selNode.options.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text("分叉选项（点一下看那条线的句子流）", color = Color(0xFFFFB74D), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Clicking a branch switches only the local view to the target node and does not
                // call onSelect.
                selNode.options.forEach { op ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp)).background(Color(0x1FFFB74D))
                        .clickable { sel = op.target }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("⑂", color = Color(0xFFFFB74D), fontSize = 13.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(op.text.ifBlank { "（没写选项文字）" }, color = Color(0xFF3F2A32), fontSize = 13.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("→ ${op.target}", color = Color(0xFF9A6B1A), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x1AFFB74D)).padding(horizontal = 7.dp, vertical = 3.dp))
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            // The dialog opens while preview is non-null, and dismissing it clears preview.
            preview?.let { p -> ImagePreview(p) { preview = null } }
        }
    }
}

/**
 * Shows the image at path in a dialog, or the path with an error line when no bitmap can be
 * produced; a click anywhere on the box dismisses it.
 */
@Composable
private fun ImagePreview(path: String, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xF0111111))
            .clickable(onClick = onDismiss).padding(10.dp), contentAlignment = Alignment.Center) {
            // Keyed on path, so the lookup and the decode on the next line run once per image and
            // not on every recomposition.
            val f = remember(path) { Images.local(path) }
            // A null f or a failed decode both leave bmp null, which selects the text fallback.
            val bmp = remember(path) { f?.let { BitmapFactory.decodeFile(it.absolutePath) } }
            // Fit inside a width-filling box capped at 440 dp keeps the image's aspect ratio.
            if (bmp != null) Image(bmp.asImageBitmap(), null,
                Modifier.fillMaxWidth().heightIn(max = 440.dp), contentScale = ContentScale.Fit)
            else Text("图片读不出来（文件可能已被移走）\n" + path, color = Color(0xFFFFCDD2), fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 30.dp))
            // The full path is always shown at the bottom, whether or not decoding succeeded.
            Text(path, color = Color(0xAAFFFFFF), fontSize = 9.sp, modifier = Modifier.align(Alignment.BottomCenter).padding(top = 6.dp))
        }
    }
}
