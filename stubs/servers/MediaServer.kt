/*
 * Stand-in for the image and video generation services (stubs/; a renderer is not rebuilt): the
 * OpenAI-style images API that ImageGen calls for Agnes and SenseNova, answered with a small PNG of
 * one solid colour chosen from the prompt, its size from the ratio; and Agnes video tasks that go
 * queued → running → done over a few polls, then serve a small placeholder file. Listens on
 * 127.0.0.1 only.
 */
package stubs.servers

import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** A PNG of one colour picked from the prompt; the long side 64 px, the other from "w:h". */
fun solidPng(prompt: String, ratio: String): ByteArray {
    val (w, h) = ratio.split(":").mapNotNull { it.trim().toIntOrNull() }.takeIf { it.size == 2 && it.all { n -> n > 0 } } ?: listOf(1, 1)
    val img = if (w >= h) BufferedImage(64, maxOf(1, 64 * h / w), BufferedImage.TYPE_INT_RGB)
        else BufferedImage(maxOf(1, 64 * w / h), 64, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = java.awt.Color(prompt.hashCode() and 0xFFFFFF)
    g.fillRect(0, 0, img.width, img.height); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

class MediaServer(port: Int = 0, var pollsToDone: Int = 3) : StandIn(port) {
    class Task(val id: String, val mode: String, val prompt: String, var polls: Int = 0)

    val tasks = ConcurrentHashMap<String, Task>()
    /** The image requests as received (prompt, size, ratio, how many references). */
    val imageRequests = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    override fun handle(r: Req): Res? = when {
        r.method == "POST" && r.path == "/v1/images/generations" -> image(r.json, 0)
        r.method == "POST" && r.path == "/v1/images/edits" -> {
            val refs = r.json.optJSONArray("images")?.length() ?: (if (r.json.has("image")) 1 else 0)
            if (refs == 0) err("edits needs at least one image") else image(r.json, refs)
        }
        r.method == "POST" && r.path == "/v1/videos" -> create(r.json)
        r.method == "GET" && r.path.startsWith("/v1/videos/") && r.path.endsWith("/content") -> {
            val t = tasks[r.path.removePrefix("/v1/videos/").removeSuffix("/content")]
            if (t == null || t.polls < pollsToDone) err("no such video", 404)
            else Res(200, "placeholder video ${t.id} (${t.mode}): ${t.prompt}".toByteArray(), "video/mp4")
        }
        r.method == "GET" && r.path.startsWith("/v1/videos/") -> {
            val t = tasks[r.path.removePrefix("/v1/videos/")]
            if (t == null) err("no such task", 404) else {
                t.polls++
                val status = if (t.polls >= pollsToDone) "done" else if (t.polls == 1) "queued" else "running"
                json(JSONObject().put("id", t.id).put("status", status)
                    .apply { if (status == "done") put("url", "/v1/videos/${t.id}/content") })
            }
        }
        else -> null
    }

    private fun image(b: JSONObject, refs: Int): Res {
        val prompt = b.optString("prompt").trim()
        if (prompt.isEmpty()) return err("prompt is empty")
        imageRequests += JSONObject().put("prompt", prompt).put("size", b.optString("size")).put("ratio", b.optString("ratio")).put("refs", refs)
        val png = solidPng(prompt, b.optString("ratio", "1:1"))
        return json(JSONObject().put("data", org.json.JSONArray().put(JSONObject().put("b64_json", Base64.getEncoder().encodeToString(png)))))
    }

    private fun create(b: JSONObject): Res {
        val mode = b.optString("mode", "text")
        when (mode) {
            "text" -> {}
            "reference" -> if ((b.optJSONArray("images")?.length() ?: 0) == 0) return err("reference needs images")
            "keyframe" -> if (!b.has("first_frame") && !b.has("last_frame")) return err("keyframe needs a frame")
            else -> return err("unknown mode $mode")
        }
        val t = Task("vid_" + UUID.randomUUID().toString().take(8), mode, b.optString("prompt"))
        tasks[t.id] = t
        return json(JSONObject().put("id", t.id).put("status", "queued"))
    }
}
