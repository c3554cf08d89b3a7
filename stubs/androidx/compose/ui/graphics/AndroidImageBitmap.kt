/*
 * Stand-in for Compose's Android-only Bitmap.asImageBitmap(): a Compose-desktop ImageBitmap made
 * from the Android Bitmap's pixels (ARGB ints, copied as BGRA bytes into a skia raster image).
 */
@file:JvmName("StubAndroidImageBitmapKt")
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    val bytes = ByteArray(px.size * 4)
    px.forEachIndexed { i, c ->
        bytes[i * 4] = c.toByte(); bytes[i * 4 + 1] = (c shr 8).toByte()
        bytes[i * 4 + 2] = (c shr 16).toByte(); bytes[i * 4 + 3] = (c ushr 24).toByte()
    }
    return Image.makeRaster(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes, width * 4).toComposeImageBitmap()
}
