/*
 * Renders a small Markdown subset in Compose without an external parser. splitBlocks first cuts
 * the source into prose and fenced-code blocks. MdText then walks each prose line, picks a
 * heading, bullet, blank or plain layout, and runs the line text through parseInline for bold and
 * code spans; code blocks go to CodeBlock. MdText re-splits the whole text every time it runs.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 极简 Markdown 渲染(手写,无外部依赖) —— 覆盖常用子集:
 *  - 围栏代码块 ```...``` → 等宽 + 暗底
 *  - # 开头的标题
 *  - - / * / + 行首无序列表 → "•" 缩进
 *  - 行内: **粗** / `码`
 * 不支持 表格/嵌套/图片 等少见结构(按原文显示)。
 */

private data class Block(val code: Boolean, val text: String)

/**
 * Fence lines, including any tag after the backticks, are dropped and only toggle the mode; an
 * unclosed fence turns the rest of the text into one code block. Example: "a\n```\nx\n```" gives
 * [Block(false, "a"), Block(true, "x")].
 */
private fun splitBlocks(src: String): List<Block> {
    val out = ArrayList<Block>()
    val lines = src.split("\n")
    val buf = StringBuilder()
    var inCode = false
    fun flush() {
        // flush runs before the toggle, so each buffer is tagged with the mode its lines were read
        // in. Empty buffers are skipped, so an empty fence pair yields no block, and trimEnd
        // removes the trailing newline and trailing blank lines.
        if (buf.isNotEmpty()) { out.add(Block(inCode, buf.toString().trimEnd())); buf.clear() }
    }
    for (line in lines) {
        // trimStart lets indented fences count as fences.
        if (line.trimStart().startsWith("```")) {
            flush(); inCode = !inCode; continue
        }
        buf.append(line).append('\n')
    }
    flush()
    return out
}

/** 行内 **粗** / `码` 解析成 AnnotatedString。 */
private fun parseInline(text: String, base: Color): AnnotatedString = buildAnnotatedString {
    var i = 0
    val sb = StringBuilder()
    // Pending plain text is flushed before each styled span, so the output keeps source order.
    fun pushSb() { if (sb.isNotEmpty()) { append(sb.toString()); sb.clear() } }
    while (i < text.length) {
        // **bold**
        if (text.startsWith("**", i)) {
            val end = text.indexOf("**", i + 2)
            // The search starts at i+2, so any hit is positive and end > 0 only means a closing **
            // exists. Without one, the ** falls through and is emitted as literal characters. The
            // inner text is appended raw, so backticks inside bold stay unstyled. Example: "a
            // **b** c" gives "a ", bold "b", " c".
            if (end > 0) {
                pushSb()
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(text.substring(i + 2, end)) }
                i = end + 2; continue
            }
        }
        // `code`
        if (text[i] == '`') {
            val end = text.indexOf('`', i + 1)
            // A bare "``" produces an empty styled span, and an unmatched backtick stays literal.
            if (end > 0) {
                pushSb()
                withStyle(
                    SpanStyle(
                        color = Color(0xFF6A3A8A), // 紫色代码字
                        fontFamily = FontFamily.Monospace,
                        background = Color(0x22000000),
                    )
                ) { append(text.substring(i + 1, end)) }
                i = end + 1; continue
            }
        }
        sb.append(text[i]); i++
    }
    pushSb()
}

/**
 * 渲染整段 Markdown 文本。baseColor 决定正文色。
 * 用全宽 Column 排列各块。
 */
@Composable
fun MdText(text: String, baseColor: Color = Color(0xFF2F2630), baseSize: Int = 13) {
    Column(Modifier.fillMaxWidth()) {
        for (b in splitBlocks(text)) {
            if (b.code) {
                CodeBlock(b.text)
            } else {
                // 段内逐行:识别标题/列表前缀,其余按 inline 渲染
                val lines = b.text.split("\n")
                for (line in lines) {
                    val t = line.trimStart()
                    // Any trimmed line starting with '#', with or without a space after it,
                    // becomes a heading. All levels share one size, baseSize+2 (15sp at the
                    // default 13).
                    if (t.startsWith("#")) {
                        val text2 = parseInline(t.trimStart('#', ' ').trim(), baseColor)
                        Text(
                            text2,
                            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                            fontSize = (baseSize + 2).sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = (baseSize + 7).sp,
                        )
                    } else if (t.startsWith("- ") || t.startsWith("* ") || t.startsWith("+ ")) {
                        // substring(2) drops the marker and its single space, so "  - **x**"
                        // renders a bullet followed by a bold "x".
                        Row(
                            modifier = Modifier.padding(vertical = 1.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text("•", color = baseColor, fontSize = baseSize.sp)
                            Text(
                                parseInline(t.substring(2), baseColor),
                                color = baseColor,
                                fontSize = baseSize.sp,
                                lineHeight = (baseSize + 6).sp,
                            )
                        }
                    } else if (t.isBlank()) {
                        // A blank line inside a prose block becomes a fixed 4dp gap instead of an
                        // empty Text.
                        Spacer(Modifier.height(4.dp))
                    } else {
                        // The untrimmed line is passed here, so plain text keeps its leading
                        // indentation.
                        Text(
                            parseInline(line, baseColor),
                            color = baseColor,
                            fontSize = baseSize.sp,
                            lineHeight = (baseSize + 7).sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeBlock(code: String) {
    // The first padding is a margin outside the clipped dark background, and the 10dp padding
    // applied after the background insets the code from its edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF23202B)) // 深色等宽块
            .padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The horizontal scroll gives the Text unbounded width, so long code lines stay unwrapped
        // and scroll sideways.
        Column(Modifier.horizontalScroll(rememberScrollState())) {
            Text(
                code,
                color = Color(0xFFD7CFE0),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
            )
        }
    }
}
