/*
 * Image generation: Agnes (text-to-image, edit / multi-image compose), SenseNova (an OpenAI-style
 * images API) and the paid tier, which the community server bills. Each call blocks (callers run it
 * off the main thread), saves the picture into the images library and returns text: "✅ …" with the
 * saved images/… path, or a readable failure. Provider addresses and keys are prefs (agnes_base,
 * agnes_key, sense_base, sense_key). loadPaid restores the paid tier's last known state (its price
 * list and the balance text, as the community server last sent them) from local prefs, so the image
 * sheet shows it at once; paidPriceList and paidQuota fetch them again and refresh that cache.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

/**
 * The image sheet uses this object. AgnesVideo also calls its setting, http, download and
 * imageRef.
 */
object ImageGen {
    private const val PREF = "image_gen"

    /** 付费档位：(名称, 价格文案, 可用) */
    @Volatile var paidPrices: List<Triple<String, String, Boolean>> = emptyList()
    /**
     * The balance text exactly as the community server sent it; nothing here parses it.
     */
    @Volatile var paidBalance: String = ""

    /**
     * This is null until MainActivity.appCtx is set. Until then reads fall back to blank or empty
     * values, and writes are dropped.
     */
    private fun prefs() = MainActivity.appCtx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 接口设置（agnes_base / agnes_key / sense_base / sense_key） */
    fun setting(name: String): String = prefs()?.getString(name, "") ?: ""
    /**
     * Values are trimmed before they are stored, so stray spaces around a pasted address or key
     * are not kept; apply writes asynchronously.
     */
    fun saveSetting(name: String, value: String) { prefs()?.edit()?.putString(name, value.trim())?.apply() }

    /**
     * A missing or corrupt cached price list gives an empty list instead of an exception.
     */
    fun loadPaid() {
        val sp = prefs() ?: return
        paidBalance = sp.getString("paid_quota", "") ?: ""
        paidPrices = try {
            val a = JSONArray(sp.getString("paid_prices", "[]"))
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { Triple(it.optString("name"), it.optString("price"), it.optBoolean("ok")) }
        } catch (_: Exception) { emptyList() }
    }

    /** Agnes 文生图：size 1K/2K/3K/4K，ratio 如 16:9 */
    fun agnesGenerate(prompt: String, size: String, ratio: String): String =
        call("agnes", "/v1/images/generations", JSONObject().put("prompt", prompt)
            .put("size", size.ifBlank { "2K" }).put("ratio", ratio.ifBlank { "1:1" }))

    /** Agnes 图生图：1 张 = 按指令改图，2~5 张 = 多图合成 */
    fun agnesEdit(images: List<String>, prompt: String, size: String, ratio: String): String {
        if (images.isEmpty()) return "图生图要参考图：传图片库文件（images/xxx.png）或公网 URL"
        val arr = JSONArray()
        // The first unreadable reference ends the call with a message naming it, and nothing is
        // sent.
        for (p in images) arr.put(imageRef(p) ?: return "参考图读不到：$p")
        return call("agnes", "/v1/images/edits", JSONObject().put("prompt", prompt).put("images", arr)
            .put("size", size.ifBlank { "2K" }).put("ratio", ratio.ifBlank { "1:1" }))
    }

    /** SenseNova 文生图 */
    fun generate(prompt: String, size: String): String =
        call("sense", "/v1/images/generations", JSONObject().put("prompt", prompt).put("size", size)
            .put("n", 1).put("response_format", "b64_json"))

    /** SenseNova 图生图（一张参考图） */
    fun edit(image: String, prompt: String): String {
        val ref = imageRef(image) ?: return "参考图读不到：$image"
        return call("sense", "/v1/images/edits", JSONObject().put("prompt", prompt).put("image", ref)
            .put("n", 1).put("response_format", "b64_json"))
    }

    /** 付费生图：计费在社区服务器，未开通/余额不足就是拒绝，不改走免费通道 */
    fun paidGenerate(prompt: String, size: String, refPath: String?): String {
        val body = JSONObject().put("prompt", prompt).put("size", size)
        if (refPath != null) body.put("ref", imageRef(refPath) ?: return "参考图读不到：$refPath")
        return try {
            val r = ZalvebexServer.paidPost("/paid/image", body)
            // A reply whose ok is not true counts as a refusal and is reported as a failure. The
            // message uses the server's error, or 未开通付费 when there is none.
            if (!r.optBoolean("ok", false)) {
                ZalvebexServer.report("image", "paid", false, error = r.optString("error"))
                return "付费生图被拒：" + r.optString("error", "未开通付费")
            }
            val rel = saveImage(Base64.getDecoder().decode(r.getString("b64_json")))
            // The balance changes only when the reply carries quota; the cache and the field are
            // updated together.
            if (r.has("quota")) { prefs()?.edit()?.putString("paid_quota", r.getString("quota"))?.apply(); paidBalance = r.getString("quota") }
            ZalvebexServer.report("image", "paid", true)
            "✅ 付费生图完成，存进图片库：$rel"
        } catch (e: Exception) {
            ZalvebexServer.report("image", "paid", false, error = e.message ?: "")
            "生成失败：" + (e.message ?: "未知错误").take(300)
        }
    }

    /** 付费价目（社区服务器），取到就刷新本地缓存；取不到用上次的 */
    fun paidPriceList(): List<Triple<String, String, Boolean>> = try {
        val a = ZalvebexServer.paidGet("/paid/prices").getJSONArray("items")
        // commit writes synchronously rather than apply, so the loadPaid call right after reads
        // the new list back from prefs.
        prefs()?.edit()?.putString("paid_prices", a.toString())?.commit()
        loadPaid()
        paidPrices
    } catch (_: Exception) { paidPrices }

    /** 付费余额文案（社区服务器给的），取到就刷新本地缓存 */
    fun paidQuota(): String = try {
        val r = ZalvebexServer.paidPost("/paid/quota", JSONObject())
        if (r.has("text")) {
            paidBalance = r.getString("text")
            prefs()?.edit()?.putString("paid_quota", paidBalance)?.apply()
            paidBalance
        } else "余额查询失败：" + r.optString("error", "服务器没给余额")
    } catch (e: Exception) { "余额查询失败：" + (e.message ?: "网络错误").take(100) }

    /**
     * p is the pref prefix. "sense" selects sense_base and sense_key and reports as sensenova; any
     * other value reports as agnes, so "agnes" selects agnes_base and agnes_key.
     */
    private fun call(p: String, path: String, body: JSONObject): String {
        val model = if (p == "sense") "sensenova" else "agnes"
        val base = setting("${p}_base").trimEnd('/')
        if (base.isBlank()) return "还没填 $model 接口地址（生图面板 → 接口设置）"
        return try {
            val r = http(base + path, setting("${p}_key"), body)
            // Only the first item of data is used. It carries the picture either inline as
            // b64_json or as a url, which is then downloaded.
            val d = r.optJSONArray("data")?.optJSONObject(0) ?: throw Exception("没有返回图片")
            val bytes = if (d.has("b64_json")) Base64.getDecoder().decode(d.getString("b64_json")) else download(d.getString("url"))
            val rel = saveImage(bytes)
            ZalvebexServer.report("image", model, true)
            "✅ 已生成，存进图片库：$rel"
        } catch (e: Exception) {
            ZalvebexServer.report("image", model, false, error = e.message ?: "")
            "生成失败：" + (e.message ?: "未知错误").take(300)
        }
    }

    /**
     * Files are named from the current time in milliseconds. The returned path is relative to the
     * library, for example images/gen_<millis>.png.
     */
    private fun saveImage(bytes: ByteArray): String {
        val dir = ProjectIo.imagesDir()
        if (!dir.exists() && !dir.mkdirs()) throw Exception("无法创建图片库目录")
        // PNG starts with 0x89 'P'; anything else is kept as JPEG.
        val name = "gen_" + System.currentTimeMillis() + if (bytes.size > 1 && bytes[1] == 'P'.code.toByte()) ".png" else ".jpg"
        File(dir, name).writeBytes(bytes)
        return "images/$name"
    }

    /** 参考图 → 请求里的图：URL 原样；图片库/本地文件 → data URL；读不到 null */
    internal fun imageRef(p: String): String? {
        // http, https and data URLs pass through unchanged. Any other path is resolved through
        // Images.local and inlined as a data URL.
        if (p.startsWith("http://") || p.startsWith("https://") || p.startsWith("data:")) return p
        val f = Images.local(p) ?: return null
        // The type comes from the lowercased extension, so "a.JPG" becomes image/jpeg; anything
        // other than jpg, jpeg or webp is labelled image/png.
        val mime = when (f.extension.lowercase()) { "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"; else -> "image/png" }
        return "data:$mime;base64," + Base64.getEncoder().encodeToString(f.readBytes())
    }

    /** POST body（null 时 GET）拿 JSON；非 2xx 抛出服务器给的错误 */
    internal fun http(url: String, key: String, body: JSONObject?): JSONObject {
        val conn = ZalvebexTls.open(url).apply {
            // Connecting may take up to 15 s and each read may wait up to 180 s.
            connectTimeout = 15000; readTimeout = 180000
            // The Authorization header is sent only when a key is set.
            if (key.isNotBlank()) setRequestProperty("Authorization", "Bearer $key")
            // A body makes the request a JSON POST. Without one the connection keeps its default
            // method, GET.
            if (body != null) {
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        // On a non-2xx code the body is read from errorStream so the server's message can go into
        // the exception. A missing stream gives empty text.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        // A body that is not JSON becomes an empty object. On success that means {} is returned;
        // on failure the raw text is used.
        val o = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
        // The message prefers error.message, then a string error field, then the first 200
        // characters of the body. For example, 401 with {"error":{"message":"bad key"}} throws
        // "HTTP 401 bad key".
        if (code !in 200..299) throw Exception("HTTP $code " + (o.optJSONObject("error")?.optString("message") ?: o.optString("error", text.take(200))))
        return o
    }

    /**
     * No key is sent with the download. Any non-2xx code throws before the body is read.
     */
    internal fun download(url: String): ByteArray {
        val conn = ZalvebexTls.open(url).apply { connectTimeout = 15000; readTimeout = 180000 }
        if (conn.responseCode !in 200..299) throw Exception("下载失败：HTTP ${conn.responseCode}")
        return conn.inputStream.use { it.readBytes() }.also { conn.disconnect() }
    }
}

/** 从「✅ … images/xxx.png」结果里读出生成的图（预览用），读不到 null */
fun decodeGenerated(r: String): Bitmap? {
    // The first images/ path found in the text is resolved through Images.local. No match, or a
    // null from it, gives null.
    val f = Regex("images/[\\w.\\-]+").find(r)?.let { Images.local(it.value) } ?: return null
    // BitmapFactory.decodeFile returns null when the file is not a decodable image.
    return BitmapFactory.decodeFile(f.absolutePath)
}
