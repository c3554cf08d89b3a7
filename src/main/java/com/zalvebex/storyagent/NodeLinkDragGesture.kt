/*
 * Drags a link line out of a node while the first pointer stays pressed, publishing the source id
 * and a moving end point through state. On release, both states are cleared and onLink fires if
 * the end point lands on a different node.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitFirstDown

/** 从节点端口拖线到目标节点 → 松手时若命中其他节点则回调 onLink 建边。 */
suspend fun AwaitPointerEventScope.nodeLinkDragGesture(
  n: StoryProject.Node,
  density: Float,
  onLink: (String, String) -> Unit,
  linkFromState: MutableState<String?>,
  linkEndState: MutableState<Offset?>,
  nodesNow: State<List<StoryProject.Node>>
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  down.consume() // 消费按下事件
  linkFromState.value = n.id
  // The end point starts at the node position plus (180, 45), and each pixel delta is divided by
  // density before being added.
  var cur = Offset(n.x + 180f, n.y + 45f)
  linkEndState.value = cur
  var ev = awaitPointerEvent()
  while (true) {
    val ch = ev.changes.firstOrNull()
    if (ch?.pressed == true) {
      val d = ch.position - ch.previousPosition
      if (d != Offset.Zero) {
        cur += Offset(d.x / density, d.y / density); linkEndState.value = cur
      }
      ch.consume(); ev = awaitPointerEvent()
    } else break
  }
  val target = hitCanvas(nodesNow.value, cur)
  // Clearing happens before the callback, so the preview line disappears even when nothing is hit.
  linkFromState.value = null; linkEndState.value = null
  // Dropping on the source node itself creates no link.
  target?.let { t ->
    if (t.id != n.id) onLink(n.id, t.id)
  }
}
