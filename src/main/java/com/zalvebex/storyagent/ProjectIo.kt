/*
 * Saves and loads the story project as JSON, either in a fixed shared folder, where referenced
 * local images are also copied, or at a URI the user picks, where it goes out as plain JSON or as
 * a zip of the JSON plus image files. Every public read and write returns null on success and a
 * message string on failure, because exceptions are caught and turned into text. Image handling
 * always starts from imageRefs(), and localImagePath() decides which references are real local
 * files. APP must be set before assetExists works, and before the permission check can pass below
 * API 30.
 */
package com.zalvebex.storyagent

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * 共享存储：/storage/emulated/0/Download/storydata/
 *   project.json   —— 整个剧情包
 *   images/        —— 原图散文件
 *   videos/        —— 视频
 *
 * 权限：
 *   Android 11+：需授予「所有文件访问权限」(MANAGE_EXTERNAL_STORAGE)。
 *   Android 10-：WRITE_EXTERNAL_STORAGE 运行时权限。
 *
 * APP 供 assetExists / hasAllFilesAccess 使用。
 */
object ProjectIo {
    /**
     * When this is null, assetExists always returns false, and below API 30 hasAllFilesAccess
     * returns false.
     */
    @Volatile var APP: android.content.Context? = null

    fun rootDir() = File(ROOT)
    fun projectFile() = File(rootDir(), "project.json")
    // 兼容旧版目录（读不到新路径时回退）
    private const val LEGACY = "/storage/emulated/0/完蛋/storydata"
    const val ROOT = "/storage/emulated/0/Download/storydata"
    /** 检查 assets/ 里某个相对路径是否存在 */
    fun assetExists(path: String): Boolean {
        val ctx = APP ?: return false
        // use closes the asset stream straight away; any exception, including a missing asset,
        // gives false.
        return try { ctx.assets.open(path).use { true } } catch (e: Exception) { false }
    }
    fun imagesDir() = File(rootDir(), "images")
    /** 共享视频目录：/storage/emulated/0/Download/storydata/videos/ */
    fun videosDir() = File(rootDir(), "videos")

    /** 是否已经拿到「写公共目录」的能力；检查本身出错时按已授权处理 */
    fun hasAllFilesAccess(): Boolean = try {
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else {
            val ctx = APP
            ctx != null && androidx.core.content.ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    } catch (e: Exception) { true }

    /** 需要哪种权限：runtime=WRITE_EXTERNAL_STORAGE；all_files=MANAGE_EXTERNAL_STORAGE */
    fun neededMode(): String {
        return if (Build.VERSION.SDK_INT >= 30) "all_files" else "runtime"
    }

    /** 写入共享目录：project.json + 顺手把本地图片落到 images/。返回错误信息，null=成功 */
    fun writeShared(): String? {
        return try {
            val d = rootDir()
            // exists() is checked first so that an existing folder is not treated as a failed
            // mkdirs. The message then uses the permission check to guess the cause.
            if (!d.exists() && !d.mkdirs()) {
                return if (hasAllFilesAccess()) "无法创建 storydata 目录（路径/目录权限问题）" else "无法创建目录（需授予「所有文件访问权限」）"
            }
            // The file is overwritten in full. Image sync errors are swallowed per file inside
            // syncImagesToShared, so this still returns null when some images fail to copy.
            projectFile().writeText(StoryProject.projectJson())
            syncImagesToShared()  // 顺手把本地图片落成文件
            null
        } catch (e: Exception) {
            "写入失败：" + (e.message ?: "未知错误") +
                if (hasAllFilesAccess()) "" else "（请在设置里开启所有文件访问权限）"
        }
    }

    /** 读共享目录 */
    fun readShared(): String? {
        return try {
            var f = projectFile()
            // The legacy folder is read only when the new path has no project.json.
            if (!f.exists()) f = File(File(LEGACY), "project.json")
            if (!f.exists()) return "共享目录里还没有 project.json（/storage/emulated/0/Download/storydata）"
            if (StoryProject.loadJsonText(f.readText())) null else "JSON 解析失败"
        } catch (e: Exception) { "读取失败：" + (e.message ?: "未知错误") }
    }

    /** 写入用户选的 uri（导出），导出完整 project.json */
    fun writeToUri(ctx: Context, uri: Uri): String? {
        return try {
            val os = ctx.contentResolver.openOutputStream(uri) ?: return "无法打开目标文件"
            os.use { it.write(StoryProject.projectJson().toByteArray(Charsets.UTF_8)) }
            null
        } catch (e: Exception) { "导出失败：" + (e.message ?: "未知错误") }
    }

    /** 从用户选的 uri 读入 */
    fun readFromUri(ctx: Context, uri: Uri): String? {
        return try {
            val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return "无法读取文件"
            // The whole file is decoded as UTF-8. A false result from loadJsonText is reported as
            // invalid JSON.
            if (StoryProject.loadJsonText(String(bytes, Charsets.UTF_8))) null
            else "不是有效的剧情 JSON（缺少 nodes）"
        } catch (e: Exception) { "读取失败：" + (e.message ?: "未知错误") }
    }

    // ===== 图包 .zip（project.json + images/<文件名> 散文件）=====
    // 本地图路径："images/" 相对路径映射到共享目录下的文件，"/" 开头的按绝对路径；文件不存在返回 null。
    fun localImagePath(ref: String): File? {
        if (ref.isBlank()) return null
        if (ref.startsWith("images/")) {
            val f = File(rootDir(), ref)
            // 相对路径只认共享目录之内的文件（如含 "../" 的跳过）
            if (!f.canonicalPath.startsWith(rootDir().canonicalPath + File.separator)) return null
            return if (f.exists()) f else null
        }
        if (ref.startsWith("/")) {
            val f = File(ref); return if (f.exists()) f else null
        }
        return null
    }

    /** 当前项目是否有能落包成 zip 的本地图片 */
    fun hasLocalImages(): Boolean = imageRefs().any { localImagePath(it) != null }

    /** 把「project.json（本地路径化）+ images/ 散文件」打成图包 .zip 写到 out，返回写入的图片数
     *  project.json 里原绝对路径 → "images/<文件名>"；图片字节原样拷贝（不重编码）。
     */
    fun writeZip(ctx: Context, out: OutputStream): Int {
        // finish() is used, not close(), so the caller keeps ownership of out and must close it.
        val zos = java.util.zip.ZipOutputStream(out)
        // 压缩级别 0（不压缩），打大量图片时更快
        zos.setLevel(java.util.zip.Deflater.NO_COMPRESSION)
        // 1) 先把 json 里的本地图绝对路径重映射成 "images/x.png"
        val remap = LinkedHashMap<String, String>()   // 文件绝对路径 → 相对键(也是 zip 内文件名)
        // Only absolute references are remapped. For example, "/sdcard/Pictures/a.png" becomes
        // "images/a.png". References already under images/ keep their name.
        for (ref in imageRefs()) {
            val f = localImagePath(ref) ?: continue
            if (!ref.startsWith("images/")) {
                remap[ref] = "images/" + f.name
            }
        }
        // 2) 写 project.json（路径已换；其他 URL 原样保留）。按 JSON 里的写法匹配（org.json 把 / 写成 \/）
        var json = StoryProject.projectJson()
        // quote() adds the surrounding quotes and escapes "/" as "\/", so only whole JSON string
        // values that match the serialized form are replaced, not substrings inside other values.
        for ((abs, rel) in remap) json = json.replace(org.json.JSONObject.quote(abs), org.json.JSONObject.quote(rel))
        zos.putNextEntry(java.util.zip.ZipEntry("project.json"))
        zos.write(json.toByteArray(Charsets.UTF_8)); zos.closeEntry()
        // 3) 再写 images/ 散文件（去重不同路径同名）
        val used = HashSet<String>()
        for (ref in imageRefs()) {
            val f = localImagePath(ref) ?: continue
            var name = if (ref.startsWith("images/")) ref else "images/" + f.name
            // Name clashes get a numbered suffix. With images/a.png and images/a_1.png already
            // used, the next one becomes images/a_2.png.
            if (name in used) { var i = 1; val base = name
                while (name in used) { name = base.substringBeforeLast(".") + "_" + i + "." + base.substringAfterLast("."); i++ }
            }
            used += name
            zos.putNextEntry(java.util.zip.ZipEntry(name))
            // 流式拷贝（不把整张图读进内存）
            java.io.FileInputStream(f).use { it.copyTo(zos) }
            zos.closeEntry()
        }
        zos.finish()
        // The count is the number of image entries written, including renamed duplicates.
        return used.size
    }

    /** 智能导出：有本地图 → 图包.zip；否则纯 project.json。 */
    fun writeToUriSmart(ctx: Context, uri: Uri): String? = try {
        if (!hasLocalImages()) {
            writeToUri(ctx, uri)
        } else {
            // Opening the stream here and closing it through use also closes the zip stream that
            // writeZip leaves open.
            val os = ctx.contentResolver.openOutputStream(uri) ?: return "无法打开目标文件"
            os.use { writeZip(ctx, it) }
            null
        }
    } catch (e: Exception) { "导出失败：" + (e.message ?: "未知错误") }

    // ===== 图包 .zip 导入 =====
    // 先读入整个文件：
    //   1) project.json 原样加载
    //   2) 图片条目落盘到 /storage/.../storydata/images/
    private fun isImageName(n: String): Boolean {
        // Lowercasing makes the extension match case-insensitive, so "X.PNG" counts.
        val l = n.lowercase()
        return l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".jpeg") ||
               l.endsWith(".webp") || l.endsWith(".gif") || l.endsWith(".bmp")
    }
    fun readFromUriSmart(ctx: Context, uri: Uri): String? { return try {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return "无法读取文件"
        // 头两字节 == "PK" 才是 zip；否则当纯 project.json
        val isZip = bytes.size > 2 && bytes[0].toInt() == 0x50 && bytes[1].toInt() == 0x4B
        if (!isZip) {
            return if (StoryProject.loadJsonText(String(bytes, Charsets.UTF_8))) null else "不是有效的剧情 JSON（缺少 nodes）"
        }
        var jsonText: String? = null
        var imgN = 0
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(bytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                val name = entry.name
                // Any entry whose path ends in project.json matches. If there are several, the
                // last one read wins.
                if (name.endsWith("project.json")) {
                    jsonText = String(zin.readBytes(), Charsets.UTF_8)
                } else if (!entry.isDirectory && isImageName(name)) {
                    // 落盘到 storydata/<name>（name 已是 images/x.png 相对路径）
                    val out = if (name.startsWith("images/"))
                        // Entries under images/ keep their subpath below ROOT; other image entries
                        // are flattened into images/ by file name, so "pics/b.jpg" becomes
                        // images/b.jpg.
                        File(rootDir(), name)
                    else File(imagesDir(), name.substringAfterLast('/'))
                    // 跳过解析到共享目录之外的条目（如含 "../"）
                    if (out.canonicalPath.startsWith(rootDir().canonicalPath + File.separator)) {
                        out.parentFile?.mkdirs()
                        // copyTo stops at the end of the current entry. An existing file with the
                        // same name is overwritten.
                        FileOutputStream(out).use { o -> zin.copyTo(o) }
                        imgN++
                    }
                }
                zin.closeEntry(); entry = zin.nextEntry
            }
        }
        // Images are already written to disk by this point, so they stay even when the JSON is
        // missing or fails to parse.
        val raw = jsonText ?: return "这个 ZIP 里没有 project.json（不是剧情包？）"
        if (StoryProject.loadJsonText(raw)) null else "ZIP 里的 project.json 解析失败"
    } catch (e: Exception) { "读取失败：" + (e.message ?: "未知错误") } }

    /** 把引用的本地绝对路径图片复制到共享 images/ 下。
     *  返回成功写入的数量。个别失败跳过。 */
    fun syncImagesToShared(): Int {
        var n = 0
        for (ref in imageRefs()) {
            try {
                if (ref.startsWith("images/")) continue            // 已经是共享目录的相对路径，不用再拷
                val f = localImagePath(ref) ?: continue         // 不是存在的本地文件 → 跳过（远程 URL 留 JSON 里）
                // The target is chosen by file name only, so two sources both named a.png share
                // one destination.
                val dest = File(imagesDir(), f.name)
                // A file of equal length is taken as already copied, even if its content differs.
                if (dest.exists() && dest.length() == f.length()) continue   // 已同步过
                imagesDir().mkdirs()
                f.inputStream().use { i -> dest.outputStream().use { o -> i.copyTo(o) } }; n++
            } catch (ignore: Exception) {}
        }
        return n
    }

    /** 当前项目里出现的所有图片引用（每节单图 + 每句配图），去重并保持顺序。 */
    fun imageRefs(): List<String> {
        // LinkedHashMap keeps the order of first appearance; repeated keys do not move, which
        // removes duplicates.
        val refs = LinkedHashMap<String, Boolean>()
        StoryProject.nodes.values.forEach { n ->
            if (n.image.isNotBlank()) refs[n.image] = true
            n.sentenceImages.forEach { if (it.isNotBlank()) refs[it] = true }
        }
        return refs.keys.toList()
    }
}
