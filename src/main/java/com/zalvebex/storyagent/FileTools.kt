/*
 * Gives an agent list, read, write, append, delete, copy, info and overview operations that are
 * confined to a fixed set of directory roots. Every operation except overview first passes its
 * path through resolve. When resolve returns null, the operation answers with the deny message and
 * never touches the disk. Results and failures both come back as readable strings instead of
 * exceptions, and each operation catches its own I/O errors.
 */
package com.zalvebex.storyagent

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Agent 的自管理文件工具：只能操作 指定外部目录 和 app 私有目录。围栏确定性，不靠模型自觉。 */
object FileTools {
    const val SHARED = "/storage/emulated/0/Download/storydata"
    const val DOWNLOAD = "/storage/emulated/0/Download"
    const val WORK = "/storage/emulated/0/Download/StoryAgent"
    private const val WORK_LEGACY = "/storage/emulated/0/完蛋/StoryAgent"
    const val PRIVATE = "/data/user/0/com.zalvebex.storyagent/files"

    /**
     * A path counts as inside a root only when it equals the root or continues with a slash, so
     * "storydata2" is not inside "storydata". DOWNLOAD already contains SHARED and WORK, so any
     * path under DOWNLOAD passes.
     */
    private val allowed = listOf(SHARED, DOWNLOAD, WORK, PRIVATE)
    /**
     * Accepts the private files directory in its data, user/N and user_de/N forms, such as
     * /data/user/10/com.zalvebex.storyagent/files/a.txt, which the PRIVATE prefix alone would
     * reject.
     */
    private val privateDir = Regex("^/data/(data|user/\\d+|user_de/\\d+)/com\\.zalvebex\\.storyagent/files(/.*)?$")

    /** 解析为 File，并校验落在围栏内。~ 开头指私有目录，其它非绝对路径按 SHARED 起算 */
    fun resolve(path: String): File? {
        if (path.isBlank()) return null
        // Only the first tilde is replaced, so "~/a.txt" becomes PRIVATE/a.txt, while "~a" becomes
        // ".../filesa" and is then rejected.
        val p = if (path.startsWith("~")) path.replaceFirst("~", PRIVATE) else path
        // The path is canonicalized before the prefix check, which collapses ".." and symlinks, so
        // "../../x" relative to SHARED ends up directly under /storage/emulated/0 and is denied.
        val f = File(if (p.startsWith("/")) p else "$SHARED/$p").canonicalFile
        if (!f.path.startsWith("/")) return null
        val inside = allowed.any { f.path == it || f.path.startsWith("$it/") }
        // 旧版项目目录及其子路径、任意形式的 app 私有目录路径也放行
        val inWork = f.path == WORK_LEGACY || f.path.startsWith("$WORK_LEGACY/") || privateDir.matches(f.path)
        return if (inside || inWork) f else null
    }

    private fun deny(path: String) = "拒绝：只能操作 $SHARED 、$DOWNLOAD 、项目目录或 app 私有目录，不碰其它路径"

    /** 列目录：按名称排序，最多 200 项，目录带 [目录] 前缀，文件带大小 */
    fun list(path: String): String {
        val f = resolve(path) ?: return deny(path)
        if (!f.exists()) return "不存在：${f.path}"
        if (f.isFile) return "这是个文件（${f.length()} 字节）：${f.path}"
        // listFiles returns null on an I/O error, and that case is reported the same way as an
        // empty directory.
        val kids = f.listFiles() ?: return "空目录：${f.path}"
        if (kids.isEmpty()) return "空目录：${f.path}"
        val sb = StringBuilder("共 ${kids.size} 项（${f.path}）：\n")
        // The names are sorted before take, so only the first 200 alphabetically are listed, while
        // the header still shows the full count.
        kids.sortedBy { it.name }.take(200).forEach { k ->
            sb.append(if (k.isDirectory) "[目录] " else "[文件] ").append(k.name)
                .append(if (k.isDirectory) "" else "  ${k.length()}B").append("\n")
        }
        return sb.toString()
    }

    /** 读文本文件，分段取行。from_line 从 1 起，max_lines 默认 200 */
    fun read(path: String, fromLine: Int = 1, maxLines: Int = 200): String {
        val f = resolve(path) ?: return deny(path)
        if (!f.exists() || f.isFile.not()) return "不存在：${f.path}"
        return try {
            // Splitting only on "\n" means a trailing newline adds one empty final line to the
            // total.
            val all = f.readText().split("\n")
            // A fromLine below 1 is clamped to the first line, and start is the zero-based index.
            val start = (if (fromLine < 1) 1 else fromLine) - 1
            if (start >= all.size) return "分段越界：文件只有 ${all.size} 行"
            val end = minOf(start + (if (maxLines < 1) 200 else maxLines), all.size)
            val chunk = all.subList(start, end).joinToString("\n")
            val tail = if (end < all.size) "，续传 from_line=${end + 1} 接着读" else ""
            "[第 ${start + 1}-$end 行 / 共 ${all.size} 行]$tail\n$chunk"
        } catch (e: Exception) {
            "出错：读失败 - ${e.message ?: "未知"}"
        }
    }

    /** 写文本文件（整体覆盖） */
    fun write(path: String, content: String): String {
        val f = resolve(path) ?: return deny(path)
        return try {
            // Missing parent directories are created so that a write into a new subfolder
            // succeeds.
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
            // This replaces the whole file, and the reported length counts characters, not bytes.
            f.writeText(content)
            "已写入 ${f.path}（${content.length} 字符）"
        } catch (e: Exception) { "写失败：${e.message ?: "未知"}" }
    }

    /** 追加 */
    fun append(path: String, content: String): String {
        val f = resolve(path) ?: return deny(path)
        return try {
            f.parentFile?.let { if (!it.exists()) it.mkdirs() }
            f.appendText(content)
            "已追加到 ${f.path}"
        } catch (e: Exception) { "写失败：${e.message ?: "未知"}" }
    }

    fun delete(path: String): String {
        val f = resolve(path) ?: return deny(path)
        if (!f.exists()) return "不存在：${f.path}"
        // File.delete is not recursive and returns false for a directory that is not empty.
        val ok = f.delete()
        return if (ok) "已删除 ${f.path}" else "删不掉（目录非空？）：${f.path}"
    }

    /** 复制文件（到 dst） */
    fun copy(src: String, dst: String): String {
        val s = resolve(src) ?: return deny(src)
        val d = resolve(dst) ?: return deny(dst)
        // The source must be an existing regular file, and an existing destination file is
        // overwritten.
        if (!s.exists() || s.isFile == false) return "源文件不存在：${s.path}"
        return try {
            d.parentFile?.let { if (!it.exists()) it.mkdirs() }
            s.copyTo(d, overwrite = true)
            "已复制到 ${d.path}"
        } catch (e: Exception) { "复制失败：${e.message ?: "未知"}" }
    }

    fun info(path: String): String {
        val f = resolve(path) ?: return deny(path)
        if (!f.exists()) return "不存在：${f.path}"
        // The time is formatted in the device's default time zone.
        return "${f.path}\n类型：${if (f.isDirectory) "目录" else "文件"}\n大小：${f.length()} 字节\n修改时间：${SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(f.lastModified()))}"
    }

    /** 总览：列出几个常用根目录的顶层项数 */
    fun overview(): String {
        val roots = listOf(SHARED, PRIVATE, DOWNLOAD)
        val sb = StringBuilder()
        for (r in roots) {
            val f = File(r)
            // A value of -1 marks a missing root, while an existing root that cannot be listed
            // counts as 0 items. These fixed roots bypass resolve.
            val n = if (f.exists()) (f.listFiles()?.size ?: 0) else -1
            sb.append(r).append("  ->  ").append(if (n < 0) "不存在" else "$n 项").append("\n")
        }
        return sb.toString()
    }
}
