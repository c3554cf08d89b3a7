/*
 * Packs and unpacks 7z archives held as byte arrays, using Commons Compress with LZMA2. A story
 * bundle is one such archive: project.json followed by image entries. extractStoryBundle unpacks a
 * bundle, returns the JSON text and writes only the images/ entries to disk.
 */
package com.zalvebex.storyagent

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

object SevenZip {

    fun pack(files: Map<String, ByteArray>): ByteArray {
        // The output is written through a temporary file and read back afterwards, and the finally
        // block deletes that file even when packing fails.
        val tmp = File.createTempFile("wan7z", ".7z")
        try {
            val sz = SevenZOutputFile(tmp)
            sz.setContentCompression(SevenZMethod.LZMA2)
            files.forEach { (name, data) ->
                val entry = SevenZArchiveEntry().apply {
                    this.name = name
                    setHasStream(true)
                    // Each entry is declared as having a stream of exactly data.size bytes before
                    // its bytes are written.
                    size = data.size.toLong()
                }
                sz.putArchiveEntry(entry)
                sz.write(data)
                sz.closeArchiveEntry()
            }
            // finish must run before close so the archive headers are complete before the bytes
            // are read back.
            sz.finish(); sz.close()
            return tmp.readBytes()
        } finally { tmp.delete() }
    }

    fun unpack(bytes: ByteArray): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        // The archive is read straight from memory through a seekable channel, so no temporary
        // file is needed.
        val sz = SevenZFile(SeekableInMemoryByteChannel(bytes))
        sz.use { f ->
            var e = f.nextEntry
            while (e != null) {
                // Directory entries carry no data and are skipped. Files are copied in 64 KiB
                // chunks until read returns -1.
                if (!e.isDirectory) {
                    val bos = ByteArrayOutputStream()
                    val buf = ByteArray(65536)
                    var n = f.read(buf)
                    while (n != -1) { bos.write(buf, 0, n); n = f.read(buf) }
                    // A repeated entry name replaces the earlier bytes, but the key keeps its
                    // first insertion position.
                    out[e.name] = bos.toByteArray()
                }
                e = f.nextEntry
            }
        }
        return out
    }

    // 判断魔数确认是否为 7z
    fun is7z(bytes: ByteArray): Boolean =
        bytes.size > 6 && bytes[0] == '7'.code.toByte() && bytes[1] == 'z'.code.toByte() &&
                bytes[2] == 0xBC.toByte() && bytes[3] == 0xAF.toByte() &&
                bytes[4] == 0x27.toByte() && bytes[5] == 0x1C.toByte()

    // ---- 故事包：project.json + images/传入 | 输出 (json, imgCount) ----
    fun buildStoryBundle(jsonText: String, images: Map<String, ByteArray>): ByteArray {
        val files = LinkedHashMap<String, ByteArray>()
        // The JSON goes in first, so it is the first entry in the archive. An image key equal to
        // "project.json" would replace it.
        files["project.json"] = jsonText.toByteArray(Charsets.UTF_8)
        images.forEach { (k, v) -> files[k] = v }
        return pack(files)
    }
    fun extractStoryBundle(bytes: ByteArray, destDir: File): Pair<String?, Int> {
        val files = unpack(bytes)
        var json: String? = null; var imgCount = 0
        files.forEach { (name, data) ->
            when {
                // Any name ending in project.json matches, including nested paths. If several
                // match, the last one wins.
                name.endsWith("project.json") -> json = String(data, Charsets.UTF_8)
                name.startsWith("images/") -> {
                    // The canonical-path check below stops names like "images/../../x" from being
                    // written outside destDir.
                    val out = File(destDir, name)
                    // 跳过会写到目标目录之外的条目
                    if (out.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                        out.parentFile?.mkdirs(); out.writeBytes(data); imgCount++
                    }
                }
            }
        }
        // The JSON is null if no project.json entry was present. The count includes only images
        // actually written.
        return json to imgCount
    }
}
