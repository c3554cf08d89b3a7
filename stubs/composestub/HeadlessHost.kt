/*
 * Wraps an offscreen ImageComposeScene with a fake clock that advances 16 ms per frame. setContent
 * and click both render frames until no invalidations remain, capped at 120 frames, before
 * queries, clicks or PNG screenshots read the scene.
 */
package composestub

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/** Offscreen host: an ImageComposeScene you can query, click and screenshot. */
class HeadlessHost(val width: Int = 720, val height: Int = 1560, density: Float = 2f) : ComposeHost {
    val scene = ImageComposeScene(width, height, Density(density), coroutineContext = Dispatchers.Unconfined)
    private var frameNanos = 0L

    override fun setContent(content: @Composable () -> Unit) {
        scene.setContent(content)
        settle()
    }

    fun render() = scene.render(frameNanos.also { frameNanos += 16_000_000L })

    /** Render frames until nothing is left to recompose (animations get up to ~2 s). */
    fun settle(maxFrames: Int = 120) {
        for (i in 0 until maxFrames) { render(); if (!scene.hasInvalidations()) break }
    }

    fun allNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    fun textOf(n: SemanticsNode): String =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

    fun findByText(text: String, substring: Boolean = false): SemanticsNode? =
        allNodes().lastOrNull { if (substring) textOf(it).contains(text) else textOf(it) == text }

    fun texts(): List<String> = allNodes().map(::textOf).filter { it.isNotEmpty() }

    /** Real pointer input at the centre of the node. */
    fun click(node: SemanticsNode) {
        val c: Offset = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Move, c)
        scene.sendPointerEvent(PointerEventType.Press, c)
        scene.sendPointerEvent(PointerEventType.Release, c)
        settle()
    }

    fun clickText(text: String) = click(findByText(text) ?: error("No node with text '$text'; have ${texts()}"))

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    override fun dispose() = scene.close()
}
