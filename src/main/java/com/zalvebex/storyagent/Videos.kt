/*
 * Copies picked videos into the shared videos folder and maps the resulting "videos/..." relative
 * paths back to files. importUri produces those paths, listShared enumerates them, and local turns
 * one back into an existing File.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object Videos {
    fun importUri(context: Context, uri: Uri): String? {
        return try {
            val dir = ProjectIo.videosDir()
            if (!dir.exists() && !dir.mkdirs()) return null
            val ts = System.currentTimeMillis()
            // Keeps the URI's extension only when it is 1 to 5 characters, e.g. "clip.mov" gives
            // ".mov"; no dot or a longer suffix falls back to ".mp4".
            val ext = uri.lastPathSegment?.substringAfterLast('.', "")?.let { if (it.length in 1..5) ".$it" else ".mp4" } ?: ".mp4"
            val outFile = File(dir, "vid_$ts$ext")
            context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(outFile).use { output -> input.copyTo(output) } } ?: return null
            "videos/${outFile.name}"
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    fun listShared(): List<String> {
        val d = ProjectIo.videosDir()
        if (!d.exists()) return emptyList()
        return try {
            // Names embed the import timestamp, so descending string order lists newer imports
            // first.
            d.listFiles()?.filter { it.isFile }?.map { "videos/${it.name}" }?.sortedDescending() ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun local(path: String): File? {
        if (path.isBlank()) return null
        // Relative "videos/" paths resolve inside the videos folder; any other path is used as
        // given.
        val f = if (path.startsWith("videos/")) File(ProjectIo.videosDir(), path.removePrefix("videos/"))
        else File(path)
        return if (f.exists()) f else null
    }
}
