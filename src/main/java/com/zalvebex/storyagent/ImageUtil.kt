/*
 * Turns an image URI into a JPEG base64 data URL by decoding the full bitmap, shrinking it when a
 * side exceeds the limit, and recycling the bitmaps afterwards.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtil {

    /**
     * 把本地图片 URI 读出来 → 等比例缩到不超过 [maxSide] 像素 → JPEG → base64 data URL。
     * 返回形如 "data:image/jpeg;base64,...." ，读不出时返回 null。
     */
    fun toDataUrl(context: Context, uri: Uri, maxSide: Int = 1024): String? {
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            val bmp = input.use { BitmapFactory.decodeStream(it) } ?: return null
            val scaled = scale(bmp, maxSide)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            // scale returns the same bitmap when no resize was needed, so the copy is recycled
            // only when it is a distinct object, and bmp is recycled in both cases.
            if (scaled != bmp) scaled.recycle()
            bmp.recycle()
            "data:image/jpeg;base64,$b64"
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
    }

    private fun scale(bmp: Bitmap, maxSide: Int): Bitmap {
        val w = bmp.width; val h = bmp.height
        if (w <= maxSide && h <= maxSide) return bmp
        // The ratio comes from the longer side: 2048x1024 with maxSide 1024 gives r = 0.5, so the
        // result is 1024x512.
        val r = maxSide.toFloat() / maxOf(w, h)
        return Bitmap.createScaledBitmap(bmp, (w * r).toInt(), (h * r).toInt(), true)
    }
}
