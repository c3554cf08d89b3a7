/*
 * Agnes video generation: text, reference (images kept as the people's look) and keyframe (first /
 * last frame) tasks. Each call creates a task, polls it (pollMs apart, maxPolls times), downloads the
 * finished video into the videos library and returns "✅ … videos/… (任务号 id)"; past the wait it
 * returns a text with the task id, which query picks up later. Calls block; run them off the main
 * thread. The address and key are ImageGen's agnes_base / agnes_key settings.
 */
package com.zalvebex.storyagent

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

object AgnesVideo {
    @Volatile var pollMs = 5000L
    @Volatile var maxPolls = 48

    /** 文生视频 */
    fun text(prompt: String, seconds: String, ratio: String, onProgress: (String) -> Unit = {}): String =
        create(JSONObject().put("mode", "text").put("prompt", prompt).put("seconds", seconds.toIntOrNull() ?: 5)
            .put("aspect_ratio", ratio.ifBlank { "16:9" }), onProgress)

    /** 图片参考：prompt 里用 <Picture 1> 指代第 1 张 */
    fun reference(prompt: String, images: List<String>, seconds: String, ratio: String, onProgress: (String) -> Unit = {}): String {
        val arr = JSONArray()
        for (p in images) arr.put(ImageGen.imageRef(p) ?: return "参考图读不到：$p")
        return create(JSONObject().put("mode", "reference").put("prompt", prompt).put("images", arr)
            .put("seconds", seconds.toIntOrNull() ?: 5).put("aspect_ratio", ratio.ifBlank { "16:9" }), onProgress)
    }

    /** 首尾帧：至少一张 */
    fun keyframe(prompt: String, first: String, last: String, seconds: String, onProgress: (String) -> Unit = {}): String {
        val body = JSONObject().put("mode", "keyframe").put("prompt", prompt).put("seconds", seconds.toIntOrNull() ?: 5)
        if (first.isNotBlank()) body.put("first_frame", ImageGen.imageRef(first) ?: return "首帧图读不到：$first")
        if (last.isNotBlank()) body.put("last_frame", ImageGen.imageRef(last) ?: return "尾帧图读不到：$last")
        return create(body, onProgress)
    }

    /** 按任务号查一次：完成就下载进视频库 */
    fun query(taskId: String): String {
        val id = taskId.trim()
        if (id.isEmpty()) return "先填任务号"
        val base = ImageGen.setting("agnes_base").trimEnd('/')
        if (base.isBlank()) return "还没填 agnes 接口地址（生图面板 → 接口设置）"
        return try { check(base, id) ?: "⏳ 视频还在生成（任务号 $id），稍后再查" }
        catch (e: Exception) { "查询失败：" + (e.message ?: "网络错误").take(200) + "（任务号 $id）" }
    }

    private fun create(body: JSONObject, onProgress: (String) -> Unit): String {
        val base = ImageGen.setting("agnes_base").trimEnd('/')
        if (base.isBlank()) return "还没填 agnes 接口地址（生图面板 → 接口设置）"
        val id = try { ImageGen.http("$base/v1/videos", ImageGen.setting("agnes_key"), body).getString("id") }
        catch (e: Exception) {
            ZalvebexServer.report("video", "agnes", false, error = e.message ?: "")
            return "生成失败：" + (e.message ?: "未知错误").take(300)
        }
        onProgress("已提交（任务号 $id）")
        for (n in 1..maxPolls) {
            Thread.sleep(pollMs)
            val r = try { check(base, id) } catch (e: Exception) {
                return "查询失败：" + (e.message ?: "网络错误").take(200) + "（任务号 $id），稍后用任务号再查"
            }
            if (r != null) return r
            onProgress("生成中…第 $n 次查询（任务号 $id）")
        }
        return "⏳ 视频还在生成（任务号 $id），稍后用任务号查询"
    }

    /** 查一次：完成 → 下载并给结果；失败 → 失败文案；还在排队/生成 → null */
    private fun check(base: String, id: String): String? {
        val s = ImageGen.http("$base/v1/videos/" + URLEncoder.encode(id, "UTF-8"), ImageGen.setting("agnes_key"), null)
        return when (s.optString("status")) {
            "done" -> {
                val out = File(ProjectIo.videosDir(), "agnes_$id.mp4")
                // A task already downloaded (an earlier query) is not fetched or reported again.
                if (!out.exists()) {
                    val url = s.optString("url").let { if (it.startsWith("/")) base + it else it }
                    val bytes = ImageGen.download(url)
                    if (!out.parentFile!!.exists() && !out.parentFile!!.mkdirs()) throw Exception("无法创建视频库目录")
                    out.writeBytes(bytes)
                    ZalvebexServer.report("video", "agnes", true)
                }
                "✅ 视频已生成，存进视频库：videos/${out.name}（任务号 $id）"
            }
            "failed" -> {
                ZalvebexServer.report("video", "agnes", false, error = s.optString("error"))
                "视频生成失败：" + s.optString("error", "未知错误") + "（任务号 $id）"
            }
            else -> null
        }
    }
}

/** 从结果文案里取任务号，没有 null */
fun extractTaskId(r: String): String? = Regex("任务号 ([\\w\\-]+)").find(r)?.groupValues?.get(1)

/** 从「✅ … videos/xxx.mp4」里取视频路径，没有 null */
fun extractVideoPath(r: String): String? = Regex("videos/[\\w.\\-]+").find(r)?.value
