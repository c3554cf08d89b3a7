/*
 * Supplies the app's dark visual style from the W tokens: a full-page background, frosted and
 * outlined card surfaces, and a Material 3 theme. WTheme should wrap the UI so that
 * MaterialTheme.colorScheme reflects these tokens. The page and card helpers paint straight from W
 * instead of reading the scheme.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// 页面背景：暗底 + 辉光渐变，铺满整页。
@Composable
fun WPageBackground(content: @Composable () -> Unit) =
    Box(
        Modifier
            .fillMaxSize()
            .background(W.bg)
            .background(W.pageGlow),
        contentAlignment = Alignment.TopStart
    ) { content() }

// 磨砂卡面：裁剪 + 玻璃渐变 + 半透明底色 + 1dp 淡边。
fun Modifier.wGlass(shape: Shape = W.R.card): Modifier =
    this.clip(shape)
        .background(W.glassBrush)
        .background(W.bg2.copy(alpha = 0.72f))
        .border(1.dp, W.glassLineSoft, shape)

// 统一的描边卡面（无阴影，仅 1dp 描边）
fun Modifier.wOutline(color: Color, shape: Shape = W.R.card): Modifier =
    this.border(1.dp, color, shape)

// 把 W 的颜色 token 灌进 M3 暗色 color scheme，其余颜色取默认值。
@Composable
fun WTheme(content: @Composable () -> Unit) {
    // Only the roles listed here are overridden. Every other role keeps the darkColorScheme
    // default, so components that use those roles won't follow W.
    val scheme = darkColorScheme(
        primary = W.cy,
        onPrimary = W.inkOnAccent,
        secondary = W.mg,
        onSecondary = Color.White,

        background = W.bg,
        onBackground = W.ink,
        surface = W.surface,
        onSurface = W.ink,
        surfaceVariant = W.surface2,
        onSurfaceVariant = W.ink2,

        error = W.danger,
        onError = Color.White,

        outline = W.glassLineSoft
    )
    // Composables inside content read this scheme through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = scheme) { content() }
}
