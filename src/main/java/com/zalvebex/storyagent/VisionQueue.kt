/*
 * Turns image files into base64 JPEG data URLs and holds up to six of them until drained.
 * dataUrlOf decodes the file, shrinks it so its longer side is at most 1024 px, and encodes it.
 * push collects URLs, and drain returns them all once and empties the queue.
 */
package com.zalvebex.storyagent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object VisionQueue {
    private val pending = mutableListOf<String>()
    /**
     * URLs beyond the sixth are dropped without notice.
     */
    fun push(dataUrl: String) { if (pending.size < 6) pending.add(dataUrl) }
    fun drain(): List<String> { val l = pending.toMutableList(); pending.clear(); return l }
    fun has() = pending.isNotEmpty()

    @Throws(IOException::class)
    fun dataUrlOf(path: String): String? {
        val f: File = FileTools.resolve(path) ?: return null
        if (!f.exists() || !f.isFile) return null
        try {
            val bmp = BitmapFactory.decodeFile(f.absolutePath) ?: return null
            val max = 1024
            val scaled = if (bmp.width > max || bmp.height > max) {
                // One ratio for both sides keeps the aspect, e.g. 2048×1536 gives r = 0.5 and
                // 1024×768.
                val r = max.toFloat() / maxOf(bmp.width, bmp.height)
                Bitmap.createScaledBitmap(bmp, (bmp.width * r).toInt(), (bmp.height * r).toInt(), true)
            } else bmp
            val bos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, bos)
            val b = bos.toByteArray()
            // The scaled copy is recycled only when it is a separate bitmap.
            if (scaled != bmp) scaled.recycle()
            bmp.recycle()
            return "data:image/jpeg;base64," + Base64.encodeToString(b, Base64.NO_WRAP)
        } catch (e: Exception) { return null }
    }
}
