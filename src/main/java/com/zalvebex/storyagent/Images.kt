/*
 * Copies picked content into the shared images directory and resolves stored paths back to files.
 * importUri saves a timestamped copy and returns an "images/..." relative path, local maps that
 * form back to an existing file, and listShared reports directory contents in the same form.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object Images {
    fun importUri(context: Context, uri: Uri): String? {
        return try {
            val dir = ProjectIo.imagesDir()
            // Gives up with null when the directory is absent and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return null
            // Keep the source extension when it looks plausible (1..5 chars), otherwise fall back to .png
            val name = "img_" + System.currentTimeMillis() + (uri.lastPathSegment?.substringAfterLast('.', "")?.let { if (it.isNotEmpty() && it.length < 6) ".$it" else ".png" } ?: ".png")
            val out = File(dir, name)
            // The output file is created only after the stream opens, so a null stream leaves
            // nothing behind.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { s -> FileOutputStream(out).use { s.copyTo(it) } }
            "images/$name"
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    fun local(path: String): File? {
        if (path.isBlank()) return null
        // Paths without the prefix are used as ordinary filesystem paths.
        val f = if (path.startsWith("images/")) File(ProjectIo.imagesDir(), path.removePrefix("images/")) else File(path)
        return if (f.exists()) f else null
    }

    fun listShared(): List<String> {
        val d = ProjectIo.imagesDir()
        if (!d.exists()) return emptyList()
        // Imports named img_ plus the millisecond time sort in creation order.
        return try { d.listFiles()?.filter { it.isFile }?.map { "images/${it.name}" }?.sorted() ?: emptyList() } catch (_: Exception) { emptyList() }
    }
}
