package com.zalvebex.storyagent

import android.util.Base64
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// 打包发布云端：
// 项目内图片转存 images/ + project.json 引图路径同步改写 → 打包 base64 → publishShare。
class PublishStoryTask(
    private val storyName: String,
    private val authToken: MutableState<String>,
) {
    /**
     * Each return@invoke leaves the function directly. The catch keeps at most the
     * first 80 characters of an exception message.
     */
    suspend operator fun invoke(): String { return try {
        if (StoryProject.nodes.isEmpty()) return@invoke "剧本是空的（0 个节点），先去写点内容再发布"
        val jsonText = StoryProject.projectJson()
        // 本地能找到文件、且还不是 images/ 形式的引图路径，改写成 images/<文件名>
        val imgs = linkedMapOf<String, ByteArray>()
        val remap = linkedMapOf<String, String>()
        for (ref in ProjectIo.imageRefs()) {
            val f = ProjectIo.localImagePath(ref) ?: continue
            if (!ref.startsWith("images/")) remap[ref] = "images/${f.name}"
        }
        var jt = jsonText
        // Only whole quoted JSON strings are matched (quoted as the JSON text writes them, "/" as
        // "\/"), so a path that appears inside a longer value is left alone.
        for ((abs, rel) in remap) jt = jt.replace(JSONObject.quote(abs), JSONObject.quote(rel))
        val used = hashSetOf<String>()
        for (ref in ProjectIo.imageRefs()) {      // 本地能找到文件的图打进包，重名时加序号
            val f = ProjectIo.localImagePath(ref) ?: continue
            var n = if (ref.startsWith("images/")) ref else "images/${f.name}"
            // Worked example: if images/a.png is already taken, the next candidates are
            // images/a_1.png, then images/a_2.png, and the extension is kept.
            if (n in used) { val b = n; var i = 1; while (n in used) { n = "${b.substringBeforeLast(".")}_${i++}.${b.substringAfterLast(".")}" } }
            used.add(n); imgs[n] = f.readBytes()
        }
        // 包策略：无图→直接 7z；有图→无压缩 zip，超过 500MB 时改用 7z 深压重打。
        if (imgs.isEmpty()) {
            // A project with no local images skips the zip step, and the 7z holds only
            // project.json.
            val packed = SevenZip.pack(mapOf("project.json" to jt.toByteArray(Charsets.UTF_8)))
            val data = "data:7z;base64," + Base64.encodeToString(packed, Base64.NO_WRAP)
            // A null reply counts as no connection. A reply without ok=true gives its error text,
            // or the default when there is none.
            val r = ZalvebexServer.publishShare(storyName, data) ?: return@invoke "发布失败：连不上服务器"
            if (!r.optBoolean("ok")) return@invoke "发布失败：" + r.optString("error", "未知")
            val code = r.optString("code")
            ZalvebexServer.tokenSend(authToken.value, "发了新剧本（" + StoryProject.nodes.size + " 节点），点卡片导入直接玩", code)
            return@invoke "发布成功！口令 " + code
        }
        val zipOut = ByteArrayOutputStream()
        val zip = ZipOutputStream(zipOut)
        // Entries are stored without compression, so the zip size is about the JSON size plus the
        // raw image bytes.
        zip.setLevel(Deflater.NO_COMPRESSION)
        zip.putNextEntry(ZipEntry("project.json")); zip.write(jt.toByteArray(Charsets.UTF_8)); zip.closeEntry()
        for ((n, b) in imgs) { zip.putNextEntry(ZipEntry(n)); zip.write(b); zip.closeEntry() }
        zip.finish()
        val zb = zipOut.toByteArray()
        val zipMB = zb.size / 1024.0 / 1024.0
        // 524288000 is 500 × 1024 × 1024, the 500MB limit named in the messages.
        if (zb.size > 524288000) {
            val packed = SevenZip.pack(linkedMapOf<String, ByteArray>().also { m ->
                m["project.json"] = jt.toByteArray(Charsets.UTF_8); for ((n, b) in imgs) m[n] = b
            })
            // If the 7z is also over the limit, nothing is sent.
            if (packed.size > 524288000)
                return@invoke "剧本包即使 7z 深压后仍有 ${packed.size / 1024 / 1024}MB（>500MB），精简图片再发"
            val data = "data:7z;base64," + Base64.encodeToString(packed, Base64.NO_WRAP)
            val r = ZalvebexServer.publishShare(storyName, data) ?: return@invoke "发布失败：连不上服务器"
            if (!r.optBoolean("ok")) return@invoke "发布失败：" + r.optString("error", "未知")
            val code = r.optString("code")
            ZalvebexServer.tokenSend(authToken.value, "发了新剧本（" + StoryProject.nodes.size + " 节点，7z 深压 " + packed.size / 1024 / 1024 + "MB），点卡片导入直接玩", code)
            "剧本太大已自动 7z 深压：" + String.format("%.0f", zipMB) + "MB → " + packed.size / 1024 / 1024 + "MB，发布成功！口令 " + code
        } else {
            // Under the limit the zip itself is sent, and its size in MB appears in the share note
            // and the result.
            val data = "data:zip;base64," + Base64.encodeToString(zb, Base64.NO_WRAP)
            val r = ZalvebexServer.publishShare(storyName, data) ?: return@invoke "发布失败：连不上服务器"
            if (!r.optBoolean("ok")) return@invoke "发布失败：" + r.optString("error", "未知")
            val code = r.optString("code")
            ZalvebexServer.tokenSend(authToken.value, "发了新剧本（" + StoryProject.nodes.size + " 节点，" + String.format("%.0f", zipMB) + "MB），点卡片导入直接玩", code)
            "发布成功（" + String.format("%.1f", zipMB) + "MB ZIP）！口令 " + code
        }
    } catch (e: Exception) { "发布失败：" + (e.message ?: "").take(80) } }
}
