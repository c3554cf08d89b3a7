/*
 * Draws a zoomable, pannable graph of story nodes and turns touch gestures into callbacks that
 * move, select, open or link nodes. Node positions are kept in unscaled dp units. Drawing
 * multiplies them by density inside one graphicsLayer that applies scale and offset, and hitTest
 * and toCanvas undo that same transform so a tap lands on the node drawn under the finger. For
 * each press, one gesture loop on the outer Box (nodeCanvasTapGesture) chooses between node drag,
 * canvas pan, pinch zoom, tap and double tap. Each node's handle runs its own loop
 * (nodeLinkDragGesture), which consumes its pointer changes so the outer loop neither drags nor
 * pans, and it shares linkFrom and linkEnd with the preview line, the hover highlight and the hint
 * banner.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * These sizes serve as dp for the node boxes and as logical units for hit testing and edge
 * anchors, so a change here moves all three together.
 */
private const val NODE_W = 180f // 节点逻辑（未缩放时）尺寸
private const val NODE_H = 90f
/**
 * Pinch zoom and both zoom bar buttons clamp into this range.
 */
private const val MIN_SCALE = 0.2f
private const val MAX_SCALE = 4f

/** 节点图画布：缩放、平移、点选/拖动节点，拉线把手可视化建链。 */
@Composable
fun NodeCanvas(
    nodes: List<StoryProject.Node>,
    selectedId: String?,
    onNodeClick: (String) -> Unit,
    onNodeMove: (String, Float, Float) -> Unit,
    onNodeDragStart: (String) -> Unit,
    onCanvasClick: () -> Unit,
    onNodeDoubleTap: (String) -> Unit,
    onCanvasDoubleTap: (Float, Float) -> Unit,
    onLink: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Raw pixels-per-dp factor, used to turn logical node coordinates into pixels and back.
    val density = LocalDensity.current.density
    // Held as MutableState objects so the gesture pieces (nodeCanvasTapGesture, nodeLinkDragGesture)
    // write the same state that drawing reads.
    val scaleState = remember { mutableStateOf(1f) }
    var scale by scaleState
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    var offset by offsetState
    val lastTapIdState = remember { mutableStateOf("") }
    val lastTapTimeState = remember { mutableStateOf(0L) }
    val linkFromState = remember { mutableStateOf<String?>(null) }   // 正在从哪个节点拉线
    var linkFrom by linkFromState
    val linkEndState = remember { mutableStateOf<Offset?>(null) }    // 拉线当前终点（画布逻辑坐标）
    var linkEnd by linkEndState
    // pointerInput(Unit) never restarts, so its coroutine reads the latest nodes, scale and offset
    // through these holders instead of the values captured at first composition.
    val nodesNow = rememberUpdatedState(nodes)
    val scaleNow = rememberUpdatedState(scale)
    val offsetNow = rememberUpdatedState(offset)

    val end = linkEnd
    // Recomputed on every recomposition while a link is dragged; it is null when linkEnd is null
    // or when the end point is over empty canvas.
    val hover = end?.let { hitCanvas(nodesNow.value, it) }  // 拉线悬停的目标节点

    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF7F9FC))
            .pointerInput(Unit) {
                awaitEachGesture {
                    // 单指：按在节点上拖动节点，否则平移画布；双指：缩放；没移动过算点击/双击
                    nodeCanvasTapGesture(onNodeDoubleTap, onNodeClick, onCanvasDoubleTap, onCanvasClick, onNodeDragStart, onNodeMove,
                        density, scaleNow, offsetNow, nodesNow, lastTapTimeState, lastTapIdState, scaleState, offsetState)
                }
            },
    ) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale; scaleY = scale
                translationX = offset.x; translationY = offset.y
                // A top-left origin makes the transform screen = logical × density × scale +
                // offset, which is exactly what toCanvas inverts; any other origin would make taps
                // miss the drawn nodes.
                transformOrigin = TransformOrigin(0f, 0f)
            },
        ) {
            // 连线（随同一变换）
            Canvas(Modifier.fillMaxSize()) {
                for (n in nodes) {
                    // Every outgoing reference becomes an edge, and distinct() draws a target
                    // reached by several options or fields only once.
                    val targets = buildList {
                        n.options.forEach { add(it.target) }; n.next?.let { add(it) }
                        n.miniGameWin?.let { add(it) }; n.miniGameLose?.let { add(it) }
                    }.distinct()
                    for (t in targets) {
                        // References to ids that are not in the list are skipped silently.
                        val to = nodes.firstOrNull { it.id == t } ?: continue
                        // Edges run from the middle of the source's right side to the middle of
                        // the target's left side, in pixels of the unscaled layer, so zoom scales
                        // the stroke as well.
                        val a = Offset((n.x + NODE_W) * density, (n.y + NODE_H / 2) * density)
                        val b = Offset(to.x * density, (to.y + NODE_H / 2) * density)
                        drawLine(Color(0x66E98CA8), a, b, strokeWidth = 3f)
                        // The arrowhead is two 16 px strokes drawn back from the tip at ±0.4 rad
                        // around the edge direction.
                        val ang = atan2(b.y - a.y, b.x - a.x)
                        val ar = 16f
                        val p1 = b - Offset(cos(ang - 0.4f) * ar, sin(ang - 0.4f) * ar)
                        val p2 = b - Offset(cos(ang + 0.4f) * ar, sin(ang + 0.4f) * ar)
                        drawLine(Color(0xAAE98CA8), b, p1, strokeWidth = 3f)
                        drawLine(Color(0xAAE98CA8), b, p2, strokeWidth = 3f)
                    }
                }
            }
            // 节点
            for (n in nodes) {
                val selected = n.id == selectedId
                val isLinkSrc = linkFrom == n.id
                // Only the node under the dragged link end, and never the source itself, gets the
                // highlight border.
                val isLinkTarget = linkFrom != null && n.id != linkFrom &&
                    (hover?.id == n.id)  // 拉线悬停在它上面
                // Nodes are laid out in list order, so later nodes draw on top, which matches
                // hitCanvas picking the last match.
                Box(
                    Modifier
                        .offset { IntOffset((n.x * density).roundToInt(), (n.y * density).roundToInt()) }
                        .size(NODE_W.dp, NODE_H.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(
                            if (selected || isLinkTarget) 3.dp else 1.5f.dp,
                            when { isLinkTarget -> Color(0xFFFF4D94); selected -> Color(0xFFE98CA8);
                                   else -> typeColor(n.type).copy(alpha = 0.55f) },
                            RoundedCornerShape(14.dp),
                        ),
                ) {
                    Row(Modifier.fillMaxSize()) {
                        Box(
                            Modifier.width(5.dp).fillMaxHeight().background(typeColor(n.type)),
                        )
                        Column(
                            Modifier.weight(1f).padding(start = 9.dp, top = 9.dp, end = 32.dp, bottom = 9.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.clip(RoundedCornerShape(5.dp))
                                        .background(typeColor(n.type).copy(alpha = 0.18f))
                                        .padding(horizontal = 5.dp, vertical = 1.dp),
                                ) {
                                    Text(
                                        StoryProject.typeLabel(n.type), color = typeColor(n.type),
                                        fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                                Spacer(Modifier.width(5.dp))
                                Text(
                                    n.id, color = Color(0xFF8A4A5A), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                )
                            }
                            Text(
                                n.title.ifBlank { "（没写标题）" }, color = Color(0x998A4A5A), fontSize = 10.sp,
                                maxLines = 1, modifier = Modifier.padding(top = 4.dp),
                            )
                            Text(
                                metaOf(n), color = Color(0x668A4A5A), fontSize = 9.sp, maxLines = 1,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                    // 拉线把手（节点右侧圆）：按住拖到目标节点松手 = 连线
                    Box(
                        Modifier
                            .align(Alignment.CenterEnd)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(if (isLinkSrc) Color(0xFFFF4D94) else Color(0xE6E98CA8))
                            .border(2.dp, Color.White, CircleShape)
                            // Keyed on the whole node, so a moved node's handle starts from its new position.
                            .pointerInput(n) {
                                awaitEachGesture { nodeLinkDragGesture(n, density, onLink, linkFromState, linkEndState, nodesNow) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("→", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // 拉线预览线（随同一变换）→ 画到当前终点
            Canvas(Modifier.fillMaxSize()) {
                // This canvas is composed after the nodes, so the preview line draws above them;
                // it uses the same source anchor and ±0.4 rad arrow as the edges, only thicker.
                val f = linkFrom; val e = linkEnd
                if (f != null && e != null) {
                    val src = nodes.firstOrNull { it.id == f }
                    if (src != null) {
                        val a = Offset((src.x + NODE_W) * density, (src.y + NODE_H / 2) * density)
                        val b = Offset(e.x * density, e.y * density)
                        drawLine(Color(0xFFFF4D94), a, b, strokeWidth = 5f)
                        val ang = atan2(b.y - a.y, b.x - a.x)
                        val ar = 18f
                        drawLine(Color(0xFFFF4D94), b, b - Offset(cos(ang - 0.4f) * ar, sin(ang - 0.4f) * ar), strokeWidth = 5f)
                        drawLine(Color(0xFFFF4D94), b, b - Offset(cos(ang + 0.4f) * ar, sin(ang + 0.4f) * ar), strokeWidth = 5f)
                    }
                }
            }
        }

        // 拉线提示
        if (linkFrom != null) {
            Box(
                Modifier.align(Alignment.TopCenter).padding(10.dp).clip(RoundedCornerShape(10.dp))
                    .background(Color(0xEEFF4D94)).padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // The hint names a target only while the end point hovers a node other than the
                // source.
                val tip = if (hover != null && hover.id != linkFrom)
                    "松手 → 连到「${hover.id}」" else "拖到目标节点上松手 = 连线（松在空白处取消）"
                Text(tip, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }

        // 缩放条
        Row(
            Modifier.align(Alignment.BottomEnd).padding(12.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0xEEFFFFFF))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The buttons step scale by a factor of 1.25 without touching offset, so they zoom
            // about the canvas's top-left corner; from 100%, one press of plus shows 125% and two
            // show 156%.
            Text("−", color = Color(0xFF8A4A5A), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { scale = (scale / 1.25f).coerceAtLeast(MIN_SCALE) }.padding(horizontal = 6.dp))
            Text("${(scale * 100).toInt()}%", color = Color(0xFF8A4A5A), fontSize = 11.sp)
            Text("+", color = Color(0xFF8A4A5A), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { scale = (scale * 1.25f).coerceAtMost(MAX_SCALE) }.padding(horizontal = 6.dp))
            Spacer(Modifier.width(6.dp))
            // Resetting both fields restores the identity transform, so logical units map straight
            // to density pixels again.
            Text("复位", color = Color(0xFFFF4D94), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { scale = 1f; offset = Offset.Zero }.padding(horizontal = 4.dp))
        }

        // The placeholder appears only when the list is empty and sits above the transformed
        // layer, so zoom and pan do not move it.
        if (nodes.isEmpty()) {
            Text(
                "项目还是空的\n双击空白处新建一个节点，或者点上面的「AI」让助手直接搭一条线",
                color = Color(0x668A4A5A), fontSize = 12.sp, modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

/**
 * Any type string not listed here falls back to the last color.
 */
private fun typeColor(type: String): Color = when (type) {
    "choice" -> Color(0xFFFFB74D)
    "minigame" -> Color(0xFF4FC3F7)
    "ending" -> Color(0xFFEF9A9A)
    "branch" -> Color(0xFFBA68C8)
    else -> Color(0xFF81C784)
}

/** 屏幕点 → 画布逻辑点（逆用画布变换） */
internal fun toCanvas(scaleNow: androidx.compose.runtime.State<Float>, offsetNow: androidx.compose.runtime.State<Offset>, density: Float, p: Offset): Offset {
    val s = scaleNow.value; val o = offsetNow.value
    // Inverts the layer transform by subtracting offset, then dividing by scale and density.
    // Example: a tap at x 300 with offset 100, scale 2 and density 2 gives logical x 50.
    return Offset((p.x - o.x) / s / density, (p.y - o.y) / s / density)
}

/**
 * The box edges are inclusive. Picking the last match returns the topmost node when boxes overlap,
 * and the result is null when the point hits no node.
 */
internal fun hitCanvas(nodes: List<StoryProject.Node>, c: Offset): StoryProject.Node? =
    nodes.lastOrNull { c.x >= it.x && c.x <= it.x + NODE_W && c.y >= it.y && c.y <= it.y + NODE_H }

/**
 * Converts a screen point to canvas units first, then hit tests it against the latest node list.
 */
internal fun hitTest(scaleNow: androidx.compose.runtime.State<Float>, offsetNow: androidx.compose.runtime.State<Offset>, density: Float, nodesNow: androidx.compose.runtime.State<List<StoryProject.Node>>, p: Offset): StoryProject.Node? =
    hitCanvas(nodesNow.value, toCanvas(scaleNow, offsetNow, density, p))

private fun metaOf(n: StoryProject.Node): String = buildString {
    // The sentence count is always shown, while the option count and the ending and code markers
    // are appended only when present.
    append("${n.sentences.size}句"); if (n.options.isNotEmpty()) append(" ・ ${n.options.size}选项")
    if (n.isEnding) append(" ・ 结局"); if (n.code != null) append(" ・ 有代码")
}
