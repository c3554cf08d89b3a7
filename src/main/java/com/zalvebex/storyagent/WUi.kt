/*
 * Builds the app's shared Compose widgets: a translucent card, a multi-style button, a toggle
 * chip, a top bar, a section heading, an empty-state block, a stat cell and a bottom navigation
 * bar. Every function is stateless; the caller owns selection flags, enabled flags, badge counts
 * and click lambdas, and each recomposition just re-reads them. Sizes, radii and colors come from
 * W and from the wGlass and wOutline modifiers, so changing those restyles every widget here at
 * once.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 统一 UI 原语库 —— 把「毛玻璃 / 霓虹」小原语收拢为一套一致属性的组件。
 */
object WUi {

    /** 毛玻璃卡片：半透明面 + 顶部 1dp 高光线 */
    @Composable
    fun GlassCard(
        modifier: Modifier = Modifier,
        accent: Color? = null,
        padding: Dp = W.S.l,
        onClick: (() -> Unit)? = null,
        content: @Composable () -> Unit
    ) {
        val edge = if (accent != null)
            Modifier  // accent 留作扩展
        else Modifier
        // The caller's modifier comes first, so its size and padding wrap the glass styling.
        // clickable is only attached when onClick is non-null, so a card without a handler takes
        // no taps or focus. It is chained after the background, so the whole card surface is the
        // tap target.
        Box(
            modifier = modifier
                .wGlass(W.R.card)
                .then(edge)
                .background(W.bg2.copy(alpha = 0.72f))  // 基础半透明面
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        ) {
            // 顶部高光线
            Box(Modifier.fillMaxWidth().height(1.dp).background(
                Brush.horizontalGradient(listOf(Color(0x00FFFFFF), Color(0x40FFFFFF), Color(0x00FFFFFF)))
            ))
            // Box stacks its children, so this Column overlaps the 1dp line drawn above. The
            // padding keeps the content off that line, but with zero padding the content would be
            // drawn on top of it.
            Column(Modifier.padding(padding)) { content() }
        }
    }

    /** 霓虹主按钮 / 次按钮 */
    @Composable
    fun WBtn(
        text: String,
        modifier: Modifier = Modifier,
        style: Int = 0, // 0 主(渐变霓虹) 1 次(描边) 2 品牌(渐变) 3 危险
        enabled: Boolean = true,
        onClick: () -> Unit
    ) {
        // Only styles 0 and 2 get their own gradient. Styles 1, 3 and any other int fall back to
        // the surface2-to-surface gradient, so style 3 differs from 1 only in its text color and
        // in having no outline.
        val bg: Brush = when (style) {
            0 -> W.gradCyan
            2 -> W.gradPink
            else -> Brush.linearGradient(listOf(W.surface2, W.surface))
        }
        // For example, style 3 gives W.danger text on the surface gradient, while style 5 gives
        // W.ink text, the same as style 1.
        val fg = when (style) {
            0 -> W.inkOnAccent
            2 -> Color.White
            3 -> W.danger
            else -> W.ink
        }
        // Clipping comes before the background, so the fill is drawn with rounded corners. The
        // padding is chained after clickable, so the padded area also counts as part of the tap
        // target.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(W.R.m))
                .background(if (style == 1) Brush.linearGradient(listOf(W.surface2, W.surface)) else bg)
                .then(if (style == 1) Modifier.wOutline(W.glassLineSoft, RoundedCornerShape(W.R.m)) else Modifier)
                .clickable(enabled = enabled) { onClick() }
                .padding(horizontal = W.S.l, vertical = W.S.m),
            contentAlignment = Alignment.Center
        ) {
            // When enabled is false, the text turns W.ink3 for every style and clickable ignores
            // taps, but the background stays the same.
            Text(text, color = if (enabled) fg else W.ink3, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }

    /** 小标签 / 选项胶囊 */
    @Composable
    fun WChip(
        text: String,
        modifier: Modifier = Modifier,
        active: Boolean = false,
        accent: Color = W.cy,
        onClick: () -> Unit
    ) {
        // An active chip tints both its fill and its outline from accent, at alpha 0.18 and 0.6.
        // An inactive chip uses a fixed fill and W.glassLineSoft. The click handler is always
        // enabled, so toggling is left to the caller.
        Box(
            modifier = modifier
                .clip(W.R.chip)
                .background(if (active) accent.copy(alpha = 0.18f) else Color(0x0FFFFFFF))
                .then(Modifier.wOutline(if (active) accent.copy(alpha = 0.6f) else W.glassLineSoft, W.R.chip))
                .clickable { onClick() }
                .padding(horizontal = 11.dp, vertical = 6.dp)
        ) {
            // maxLines is 1 and no overflow is set, so long text is clipped with no ellipsis.
            Text(text, color = if (active) accent else W.ink2, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }

    /** 统一顶栏容器（深色毛玻璃 + 底部霓虹发光线） */
    @Composable
    fun WTopBar(
        title: String,
        subtitle: String? = null,
        actions: @Composable () -> Unit = {}
    ) {
        // The actions are measured first. The weighted title column then takes the rest of the
        // width, which keeps the actions at their natural size on the right.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(
                    Color(0xF2080B12), Color(0xF205070C))))
                .padding(horizontal = W.S.m, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = W.ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // When subtitle is null, no second line is emitted and the bar is shorter.
                if (subtitle != null) {
                    Text(subtitle, color = W.ink3, fontSize = 10.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
            }
            actions()
        }
        // The glow line is a sibling of the Row, not a child, so it only sits under the bar when
        // the caller places WTopBar in a Column. In a Box, it would overlap the bar.
        Box(Modifier.fillMaxWidth().height(1.dp).background(
            Brush.horizontalGradient(listOf(W.cy.copy(alpha = 0.5f), Color(0x0000E5FF)))
        ))
    }

    /** 分组标题（统一带霓虹小点） */
    @Composable
    fun WSectionTitle(text: String, right: @Composable () -> Unit = {}) {
        Row(
            Modifier.fillMaxWidth().padding(top = W.S.m, bottom = W.S.s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This fixed 3x12dp bar is the marker; its color is W.cy for every title.
            Box(Modifier.width(3.dp).height(12.dp).clip(RoundedCornerShape(2.dp)).background(W.cy))
            Spacer(Modifier.width(8.dp))
            Text(text, color = W.ink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
            // The weighted spacer pushes right() to the far end. When right is empty, the spacer
            // fills the rest of the row.
            Spacer(Modifier.weight(1f))
            right()
        }
    }

    /** 统一空态 */
    @Composable
    fun WEmpty(icon: String, title: String, desc: String, action: (@Composable () -> Unit)? = null) {
        // Text lines are centered horizontally, but desc wraps within the full width without text
        // alignment, so multi-line descriptions keep their default alignment.
        Column(
            Modifier.fillMaxWidth().padding(W.S.xl),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(icon, fontSize = 30.sp)
            Spacer(Modifier.height(W.S.s))
            Text(title, color = W.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(W.S.xs))
            Text(desc, color = W.ink3, fontSize = 11.sp, lineHeight = 16.sp)
            // The spacer is added only together with an action, so there is no trailing gap when
            // action is null.
            if (action != null) { Spacer(Modifier.height(W.S.m)); action() }
        }
    }

    /** 统计格（大数字 + 标签） */
    @Composable
    fun WStat(value: String, label: String, modifier: Modifier = Modifier, accent: Color = W.cy) {
        // The caller's modifier, such as a weight inside a Row, is applied before the clip, so the
        // clip follows the size it sets.
        Column(
            modifier.clip(RoundedCornerShape(W.R.s))
                .background(Color(0x0FFFFFFF))
                .padding(horizontal = W.S.m, vertical = W.S.s),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, color = accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = W.ink3, fontSize = 9.sp)
        }
    }
    /** 全局底部导航。items: (标签, 图标, active) 列表，badge 为对应角标数列表。 */
    @Composable
    fun WBottomBar(
        items: List<Triple<String, String, Boolean>>,
        badge: List<Int> = emptyList(),
        onSelect: (Int) -> Unit
    ) {
        // The background is applied before navigationBarsPadding, so the gradient extends under
        // the system navigation bar while the items stay above it.
        Box(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(
                    Color(0xF2080B12),
                    Color(0xFF05070C))))
                .navigationBarsPadding()
        ) {
            // This line is the first child of the Box, so the Row drawn after it overlaps the
            // bar's top edge.
            Box(Modifier.fillMaxWidth().height(1.dp).background(
                Brush.horizontalGradient(listOf(Color(0x0000E5FF),
                    W.cy.copy(alpha = 0.45f), Color(0x0000E5FF)))
            ))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically
            ) {
                // Each item has weight 1f, so all items get equal width. onSelect receives the
                // position in items, not the label.
                items.forEachIndexed { i, (label, icon, active) ->
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(W.R.s))
                            .background(if (active) W.cy.copy(alpha = 0.12f)
                                else Color.Transparent)
                            .clickable { onSelect(i) }.padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // badge may be shorter than items. For example, with four items and badge
                        // = [3], only the first item gets a badge, and the rest count as 0.
                        val b = if (i < badge.size) badge[i] else 0
                        Box(contentAlignment = Alignment.TopEnd) {
                            Text(icon, fontSize = 17.sp)
                            // Only positive counts show a badge, so 0 and negative values hide it.
                            if (b > 0) Box(Modifier.clip(W.R.chip).background(W.mg)
                                .padding(horizontal = 4.dp)) {
                                // Counts above 99 are capped. For example, 150 shows "99+" and 42
                                // shows "42".
                                Text(if (b > 99) "99+" else "$b", color = Color.White,
                                    fontSize = 8.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // The active state only changes colors and font weight, so switching tabs
                        // does not change the item width.
                        Text(label, color = if (active) W.cy else W.ink3, fontSize = 9.5.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}
