/*
 * Renders a circular initial avatar whose color is chosen from the dev string's hash, and turns an
 * ISO timestamp into a short day label; the two private helpers share only the fixed color
 * palette.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

// ============================================================
// 通用头像（首字母圆圈，颜色由 dev hash 决定）
// ============================================================
private val AVATAR_COLORS = listOf(
    Color(0xFFE98CA8), Color(0xFF8AB6E9), Color(0xFF9CD98A), Color(0xFFE9C28A),
    Color(0xFFB89AE9), Color(0xFF8AE9D4), Color(0xFFE98A8A), Color(0xFF8A9FE9)
)

@Composable
private fun Avatar(name: String, dev: String, size: Int = 34) {
    // The color depends only on dev's hash, so one dev keeps one color whatever name is shown.
    val c = AVATAR_COLORS[abs(dev.hashCode()) % AVATAR_COLORS.size]
    Box(Modifier.size(size.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
        // Font size scales with the diameter: 34 gives 14.28sp; a blank first character falls back
        // to "?".
        Text(name.take(1).ifBlank { "?" }, color = Color.White, fontSize = (size * 0.42).sp, fontWeight = FontWeight.Bold)
    }
}

/** 把 ISO 时间的日期前缀转成可读标签："今天"、"昨天" 或 "MM/dd" */
private fun dateLabel(t: String): String {
    // Keeps the "yyyy-MM-dd" part, which is compared as text with LocalDate's ISO strings;
    // otherwise dropping the year yields "MM/dd".
    val d = t.take(10)
    val today = java.time.LocalDate.now().toString()
    val yest = java.time.LocalDate.now().minusDays(1).toString()
    return when (d) {
        today -> "今天"
        yest -> "昨天"
        else -> d.substring(5).replace('-', '/')
    }
}
