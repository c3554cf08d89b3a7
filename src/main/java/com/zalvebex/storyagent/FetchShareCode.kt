/*
 * Fetches the text stored under a share code from ZalvebexServer and chooses a path by its prefix: a
 * base64 7z bundle, a base64 zip, or otherwise plain project JSON. Each path loads the JSON into
 * StoryProject and saves a new tab named after the code only when loading succeeds.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.zip.ZipFile

/**
 * 拉取云端口令 → 自动新建本地剧本。
 * 返回 null 或导入提示=成功；否则返回失败原因。
 */
suspend fun fetchShareCode(
    code: String,
    ctx: Context
): String? {
    // A null or blank reply, or one tagged with the NUL-prefixed ERR marker, ends the import
    // before anything is written; for a tagged reply, the text after the marker is the reason.
    val b64 = ZalvebexServer.shareText(code)
    if (b64.isNullOrBlank()) return "拉取失败：口令不存在或服务器没开"
    if (b64.startsWith("\u0000ERR:")) return b64.removePrefix("\u0000ERR:")

    val baseDir = File("/storage/emulated/0/Download/storydata")

    when {
        b64.startsWith("data:7z;base64,") -> {
            val bytes = Base64.decode(b64.removePrefix("data:7z;base64,"), Base64.DEFAULT)
            val (jsonText, imgN) = SevenZip.extractStoryBundle(bytes, baseDir)
            if (jsonText == null) return "7z 包里没有 project.json"
            if (!StoryProject.loadJsonText(jsonText)) return "拉到了但不是有效剧本 JSON"
            StoryTabs.saveAsNew(ctx, "分享-$code")
            // With zero images extracted, control falls through to the final null, which also
            // means success.
            if (imgN > 0) return "已导入剧本「$code」（$imgN 张图已解压）"
        }
        b64.startsWith("data:zip;base64,") -> {
            val bytes = Base64.decode(b64.removePrefix("data:zip;base64,"), Base64.DEFAULT)
            val tmp = File.createTempFile("c__", ".zip", ctx.cacheDir)
            tmp.writeBytes(bytes)
            var loadJson: String? = null
            try {
                ZipFile(tmp).use { zf ->
                    val en = zf.entries()
                    while (en.hasMoreElements()) {
                        val e = en.nextElement(); if (e.isDirectory) continue
                        // Any entry name ending in project.json matches, so the last such entry
                        // read wins.
                        if (e.name.endsWith("project.json")) {
                            zf.getInputStream(e).use { loadJson = String(it.readBytes(), Charsets.UTF_8) }
                        } else if (e.name.startsWith("images/")) {
                            // An entry keeps its archive path under storydata, so images/a.png
                            // becomes storydata/images/a.png.
                            val o = File(baseDir, e.name)
                            // 跳过会写到 storydata 目录之外的条目
                            if (!o.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) continue
                            o.parentFile?.mkdirs()
                            zf.getInputStream(e).use { i -> o.outputStream().use { i.copyTo(it) } }
                        }
                    }
                }
            } catch (e: Exception) {
                // 解压出错时按已读到的内容继续
            }
            // The temp archive is removed before the JSON checks, so every later return leaves no
            // cache file.
            tmp.delete()
            val zj = loadJson ?: return "ZIP 包里没有 project.json"
            if (!StoryProject.loadJsonText(zj)) return "拉到了但不是有效剧本 JSON"
            StoryTabs.saveAsNew(ctx, "分享-$code")
        }
        else -> {
            val tmp = File.createTempFile("c__", ".json", ctx.cacheDir)
            tmp.writeText(b64)
            if (!StoryProject.loadJsonText(b64)) {
                tmp.delete()
                return "拉到了但不是有效剧本 JSON"
            }
            StoryTabs.saveAsNew(ctx, "分享-$code")
            tmp.delete()
        }
    }
    return null
}
