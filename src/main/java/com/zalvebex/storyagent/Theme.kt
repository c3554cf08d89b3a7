/*
 * Shared design tokens for a dark neon interface: a color palette, gradient brushes built from
 * those colors, corner shapes and spacing steps. Compose code reads them directly as W.*, W.R.*
 * and W.S.*.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object W {
    // 基础色板
    val bg = Color(0xFF05070C)
    val bg2 = Color(0xFF080B12)
    val surface = Color(0xFF0C1018)
    val surface2 = Color(0xFF11161F)

    // 强调色
    val cy = Color(0xFF00E5FF)
    val mg = Color(0xFFFF2E97)
    val acid = Color(0xFF9BFF3E)
    val vi = Color(0xFF7C5BFF)
    
    // 半透明玻璃
    val glassTop = Color(0x1AFFFFFF)
    val glassMid = Color(0x08FFFFFF)
    val glassEdge = Color(0x14FFFFFF)
    /**
     * glassLine is cy's RGB at partial alpha.
     */
    val glassLine = Color(0x3300E5FF)
    val glassLineSoft = Color(0x1AFFFFFF)
    
    // 文本
    val ink = Color(0xFFE9EEF8)
    val ink2 = Color(0xFF8B96AD)
    val ink3 = Color(0xFF525C74)
    val inkOnAccent = Color(0xFF03121A)
    
    // 状态
    val ok = Color(0xFF3ED598)
    val warn = Color(0xFFFFC24B)
    val danger = Color(0xFFFF5C6C)

    val gradCyan = Brush.linearGradient(colors = listOf(cy, Color(0xFF8BF6FF)))
    val gradPink = Brush.linearGradient(colors = listOf(mg, Color(0xFFFF7ABF)))
    /**
     * gradMix blends cy, vi and mg in that order.
     */
    val gradMix = Brush.linearGradient(colors = listOf(cy, vi, mg))
    /**
     * Center and radius are raw pixels, not dp, so the glow does not scale with screen density.
     */
    val pageGlow = Brush.radialGradient(colors = listOf(Color(0x3322E5FF), Color(0x00000000)), center = Offset(320f, 40f), radius = 900f)
    /**
     * Runs top to bottom through glassTop, glassMid and glassEdge.
     */
    val glassBrush = Brush.verticalGradient(colors = listOf(glassTop, glassMid, glassEdge))

    // 圆角
    object R {
        val s = 8.dp
        val m = 12.dp
        val l = 16.dp
        val xl = 22.dp
        // RoundedCornerShape clamps oversized radii to half the shorter side, so pill gives fully
        // rounded ends.
        val pill = 999.dp

        // card and panel reuse the l and xl radii, so changing a size token also changes these
        // shapes.
        val card: Shape = RoundedCornerShape(l)
        val panel: Shape = RoundedCornerShape(xl)
        val chip: Shape = RoundedCornerShape(pill)
        val none: Shape = RectangleShape
    }

    // 间距
    object S {
        /**
         * Steps follow a 4 dp base, up to 32 dp.
         */
        val xs = 4.dp
        val s = 8.dp
        val m = 12.dp
        val l = 16.dp
        val xl = 24.dp
        val xxl = 32.dp
    }
}
