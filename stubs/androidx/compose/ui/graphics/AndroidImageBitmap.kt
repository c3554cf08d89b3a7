/*
 * Host stand-in (stubs/) for Compose's Android-only bridge Bitmap.asImageBitmap(): copies an
 * android.graphics.Bitmap's pixels into a Skia bitmap, which the desktop Compose draws.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    val bytes = ByteArray(px.size * 4)
    // ARGB ints → BGRA bytes.
    for (i in px.indices) {
        val c = px[i]
        bytes[i * 4] = c.toByte(); bytes[i * 4 + 1] = (c shr 8).toByte()
        bytes[i * 4 + 2] = (c shr 16).toByte(); bytes[i * 4 + 3] = (c ushr 24).toByte()
    }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes)
    return skia.asComposeImageBitmap()
}
