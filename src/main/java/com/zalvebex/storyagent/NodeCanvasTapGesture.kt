/*
 * Handles one pointer gesture on the node canvas, from first press to full release. The press
 * point is resolved to a hit node and to canvas coordinates, and then each frame does one of three
 * things: two fingers zoom and pan, one finger drags the hit node or the canvas, and release
 * reports a click or double click. Tap time and last tapped id live in caller-owned state, so
 * double taps are detected across separate calls, each of which handles one gesture.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 单击/双击检测 + 双指缩放平移 + 单指拖动节点/画布。
 * 设计：awaitFirstDown → 画布坐标 + 命中节点 → 循环帧 → 多指缩放 / 单指拖节点-画布 / 抬起判单击或双击。
 */
suspend fun AwaitPointerEventScope.nodeCanvasTapGesture(
  onNodeDoubleTap: (String) -> Unit,
  onNodeClick: (String) -> Unit,
  onCanvasDoubleTap: (Float, Float) -> Unit,
  onCanvasClick: () -> Unit,
  onNodeDragStart: (String) -> Unit,
  onNodeMove: (String, Float, Float) -> Unit,
  density: Float,
  scaleNow: State<Float>,
  offsetNow: State<Offset>,
  nodesNow: State<List<StoryProject.Node>>,
  lastTapTimeState: MutableState<Long>,
  lastTapIdState: MutableState<String>,
  scaleState: MutableState<Float>,
  offsetState: MutableState<Offset>
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  val hit = hitTest(scaleNow, offsetNow, density, nodesNow, down.position)
  val startC = toCanvas(scaleNow, offsetNow, density, down.position)
  // The hit node's starting position is the base, so each onNodeMove gets an absolute position
  // (base plus accumulated movement) rather than a delta.
  val base = Offset(hit?.x ?: 0f, hit?.y ?: 0f)
  var acc = Offset.Zero
  var moved = false
  var multi = false
  var dragStarted = false

  var ev = awaitPointerEvent()
  while (true) {
    val pressed = ev.changes.filter { it.pressed }
    if (pressed.isEmpty()) {
      // 抬起 → 判单击 / 双击
      if (!moved && !multi) {
        val now = System.currentTimeMillis()
        // A tap counts as double only within 320 ms of the previous tap and on the same target;
        // canvas taps share the key "@canvas", so tapping node A and then node B quickly gives two
        // single clicks.
        val isDouble = now - lastTapTimeState.value < 320 &&
          lastTapIdState.value == (hit?.id ?: "@canvas")
        // After a double tap the key is cleared, so a third quick tap starts a new sequence.
        if (hit != null) {
          if (isDouble) onNodeDoubleTap(hit.id) else onNodeClick(hit.id)
          lastTapIdState.value = if (isDouble) "" else hit.id
        } else {
          if (isDouble) onCanvasDoubleTap(startC.x, startC.y) else onCanvasClick()
          lastTapIdState.value = if (isDouble) "" else "@canvas"
        }
        lastTapTimeState.value = now
      }
      break
    }
    if (ev.changes.size > 1) {
      multi = true
      val zoom = ev.calculateZoom()
      val pan = ev.calculatePan()
      val centroid = ev.calculateCentroid(useCurrent = false)
      val old = scaleState.value
      // Scale stays within 0.2–4; for example, old 1 times zoom 5 is clamped to 4.
      val ns = (old * zoom).coerceIn(0.2f, 4f)
      scaleState.value = ns
      // 以双指中心为锚点缩放，再叠加平移
      offsetState.value = centroid - (centroid - offsetState.value) * (ns / old) + pan
      ev.changes.forEach { it.consume() }
    } else {
      ev.changes.firstOrNull()?.also { ch ->
        if (!ch.isConsumed) {
          val d = ch.position - ch.previousPosition
          if (d != Offset.Zero) {
            moved = true
            if (hit != null) {
              if (!dragStarted) {
                dragStarted = true; onNodeDragStart(hit.id)
              }
              acc += d
              onNodeMove(
                hit.id,
                base.x + acc.x / scaleState.value / density,
                base.y + acc.y / scaleState.value / density
              )
            } else {
              // A drag on empty space pans the view by the raw pixel delta.
              offsetState.value = offsetState.value + d
            }
          }
          ch.consume()
        }
      }
    }
    ev = awaitPointerEvent()
  }
}
