/*
 * A single client for a community server. init loads the persisted device id, secret, chosen base
 * URL and LAN override from SharedPreferences and derives a stable device code. sync then walks
 * the candidate bases in priority order, posting /register until one answers, and stores the
 * returned secret, session and working base. Every later call builds its URL from that base, and
 * most attach device_id and secret; all traffic goes through connections from ZalvebexTls.open and
 * is parsed by readJson. init must run first; most failures come back as null, false or message
 * text, but paidGet and paidPost let exceptions through.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

/**
 * 服务器客户端 — 注册、鉴权放行、消耗上报、公告/版本检查。
 * 设备 ID 从 Android ID 派生，secret 由服务器签发并本地持久。
 */
object ZalvebexServer {
    // 生产主域名：HTTPS
    private const val BASE_DOMAIN_MAIN = "https://story-server.example"
    private const val BASE_DOMAIN_WWW  = "https://www.story-server.example"
    private const val BASE_DOMAIN = "http://relay-host.example:8080"   // 备用 HTTP 域名
    private const val BASE_CLOUD_HTTP = "http://203.0.113.21:8181"            // 保底：公网 IP 直连
    private const val BASE_LAN = "http://192.168.0.111:8080"           // 同 WiFi 直连

    private var sp: SharedPreferences? = null
    /**
     * sync overwrites this with each candidate in turn. If none answers it stays at the last
     * candidate tried; it is persisted only after a successful registration.
     */
    private var base: String = BASE_DOMAIN_MAIN   // 当前使用的服务器地址（sync 时逐个重试）
    /**
     * baseList reads this; assigning it directly, without saveLan, is not persisted.
     */
    var lanOverride: String = ""   // 局域网 IP 手动覆盖（设置页用，换 WiFi 用）
    private val ready get() = sp != null
    val currentBase get() = base
    @JvmField var deviceId: String = ""
    private var secret: String = ""
    private var androidId: String = ""
    @JvmField var lastSeenMsg: Long = -1L

    /** 设置页/状态页：最近一次真实 API 调用结果 (kind, ok, epoch ms) */
    @Volatile var lastEvent: Triple<String, Boolean, Long>? = null

    /** 设备码（稳定）："dev-" 前缀 + Android ID 前10位。Android ID 不足 10 位时用型号兜底。 */
    fun init(ctx: Context) {
        // Once preferences are loaded, repeat calls neither reread them nor recompute the device
        // code.
        if (ready) return
        sp = ctx.getSharedPreferences("zalvebex_server", Context.MODE_PRIVATE)
        deviceId = sp!!.getString("device_id", "") ?: ""
        secret = sp!!.getString("secret", "") ?: ""
        base = sp!!.getString("base", BASE_DOMAIN_MAIN) ?: BASE_DOMAIN_MAIN
        lanOverride = sp!!.getString("lan_ip", "") ?: ""
        // A null ANDROID_ID or a lookup exception becomes an empty string, so the derivation below
        // still runs.
        androidId = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        // 稳定设备码字母数字化：dev- + Android ID 前10位
        // 统一跟随 Android ID。
        val stable = "dev-" + (if (androidId.length >= 10) androidId.take(10) else
            (Build.MODEL.take(6).replace(Regex("[^A-Za-z0-9]"), "") + androidId.take(4)))
        // Worked example: Android ID "0123456789abcdef" gives "dev-0123456789". With a short ID
        // "ab12" on model "Pixel 7", take(6) gives "Pixel ", stripping leaves "Pixel", and the
        // result is "dev-Pixelab12". A stored id that differs is always replaced by the derived
        // one.
        if (deviceId != stable) { deviceId = stable; sp!!.edit().putString("device_id", deviceId).apply() }
    }

    /** 局域网直连 IP，可在设置里手动改，不必重装。 */
    // 手填 IP 存进来；空=用内置兜底
    fun saveLan(ip: String) { lanOverride = ip.trim(); sp?.edit()?.putString("lan_ip", lanOverride)?.apply() }

    private fun baseList(): List<String> {
        val lan = if (lanOverride.isNotBlank()) {
            if (lanOverride.startsWith("http")) lanOverride else "http://$lanOverride"
        } else BASE_LAN
        // 优先级：主域名 HTTPS > www 主域名 > 局域网 > HTTP 备用域名 > 公网 IP 直连 > 本机
        return listOf(BASE_DOMAIN_MAIN, BASE_DOMAIN_WWW, lan, BASE_DOMAIN, BASE_CLOUD_HTTP, "http://127.0.0.1:8080")
    }

    /**
     * Exposes the same ordered candidate list that sync walks.
     */
    fun allBases(): List<String> = baseList()

    /** 注册/同步：逐个 base 试 1 次（5s），存活的就用。返回 "ok" | "banned" | "nonet"（全不通） */
    fun sync(): String {
        // Before init this reports success without contacting any server.
        if (!ready) return "ok"
        for (b in baseList()) {
            try {
                // base must be set before post, because post builds its URL from base.
                base = b
                val r = post("/register", regBody(), 5000)
                val err = r.optString("error", "")
                if (r.optBoolean("ok", false)) {
                    // The fallbacks keep the old secret and session when the response omits them.
                    secret = r.optString("secret", secret)
                    session = r.optString("session", session)
                    sp!!.edit().putString("secret", secret).putString("base", b).apply()
                    return "ok"
                }
                // A ban stops the loop at once, so later bases are not tried. Any other failure
                // that does not mention secret moves on to the next base.
                if (err.contains("封禁")) return "banned"
                // secret 失效 → 清掉旧 secret 重注册一次
                if (err.contains("secret")) {
                    // Clearing the secret makes regBody leave it out, so the retry registers
                    // without one. If the retry neither succeeds nor reports a ban, the loop
                    // continues with the secret empty.
                    secret = ""
                    sp!!.edit().remove("secret").apply()
                    val r2 = post("/register", regBody(), 5000)
                    val e2 = r2.optString("error", "")
                    if (e2.contains("封禁")) return "banned"
                    if (r2.optBoolean("ok", false)) {
                        secret = r2.optString("secret", ""); session = r2.optString("session", "")
                        sp!!.edit().putString("secret", secret).putString("base", b).apply(); return "ok"
                    }
                }
            } catch (_: Exception) { /* 试下个 base */ }
        }
        // Reached only when every base threw or refused without a ban.
        return "nonet"
    }

    /** 鉴权放行：返回 null=放行；非 null=拒绝原因文案。服务器不通→拒绝本次调用。 */
    fun gate(kind: String, model: String): String? {
        // Before init every call is allowed.
        if (!ready) return null
        return try {
            val r = post("/callgate", JSONObject().put("device_id", deviceId).put("secret", secret).put("kind", kind).put("model", model), 7000)
            // A missing or false "allow" denies the call. Reason "limit" yields the quota text
            // with calls_today; any other reason, including none, yields the disabled-device text.
            // A non-JSON reply lacks "allow" and is therefore denied.
            if (r.optBoolean("allow", false)) null
            else if (r.optString("reason") == "limit") "今日额度用完了（已调 ${r.optLong("calls_today", 0)} 次），明天再来" else "社区管理员已停用本设备，本次调用取消"
        } catch (e: Exception) { "连不上社区服务器，暂停本次调用：${e.message?.take(60) ?: "网络错误"}" }
    }

    /** 调用上报：ok=完成了一次创作调用；非 ok=撞墙/挂了。 */
    fun report(kind: String, model: String, ok: Boolean, tokens: Long = 0, error: String = "") {
        if (!ready) return
        // This is set before any network work, so it records the attempt, not delivery; @Volatile
        // lets the settings screen read it from another thread.
        lastEvent = Triple(kind, ok, System.currentTimeMillis())   // 设置页实时展示
        // Each report starts its own thread and swallows any failure. tokens is sent only when
        // positive, and error is cut to 200 characters.
        Thread { try { post("/report", JSONObject().put("device_id", deviceId).put("secret", secret).put("kind", kind).put("model", model).put("ok", ok).apply { if (tokens > 0) put("tokens", tokens); if (error.isNotEmpty()) put("error", error.take(200)) }) } catch (_: Exception) {} }.start()
    }

    /** 公告（声明）。返回 null = 没公告 / 服务器不通。 */
    fun announce(): JSONObject? = try { get("/announce") } catch (_: Exception) { null }
    /**
     * Like announce, this returns null only when an exception occurs; a non-2xx reply still yields
     * whatever object readJson builds.
     */
    fun versionInfo(): JSONObject? = try { get("/version") } catch (_: Exception) { null }

    /**
     * readJson maps an empty 2xx reply to ok=true, so this counts it as success.
     */
    fun feedback(text: String): Boolean = try {
        post("/feedback", JSONObject().put("device_id", deviceId).put("secret", secret).put("text", text)).optBoolean("ok", false)
    } catch (e: Exception) { false }

    // ===== 聊天 =====
    fun chatSend(name: String, text: String, code: String = ""): JSONObject? = try {
        post("/chat/send", JSONObject().put("device_id", deviceId).put("secret", secret).put("name", name).put("text", text).put("code", code))
    } catch (e: Exception) { null }

    // 手机 Token 直聊：带 X-Auth-Token
    fun tokenSend(token: String, text: String, code: String = ""): JSONObject? =
        postWithToken("/chat/send", token, JSONObject().put("device_id", deviceId).put("secret", secret).put("text", text).put("code", code))
    fun tokenDel(token: String, id: Long): JSONObject? =
        postWithToken("/chat/del", token, JSONObject().put("device_id", deviceId).put("secret", secret).put("id", id))
    /**
     * Unlike post, this uses fixed 6 s timeouts and adds an X-Auth-Token header; any exception
     * yields null.
     */
    fun postWithToken(path: String, token: String, body: JSONObject): JSONObject? = try {
        val conn = ZalvebexTls.open(base + path).apply {
            requestMethod = "POST"; connectTimeout = 6000; readTimeout = 6000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Auth-Token", token)
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        readJson(conn)
    } catch (e: Exception) { null }

    /**
     * A single non-waiting fetch with get's 6 s timeouts.
     */
    fun chatAfter(after: Long): JSONObject? = try { get("/chat/messages?after=$after") } catch (_: Exception) { null }

    // ==== 备份分享码 ====
    /** 用码取密文。返回：null=彻底失败；"\u0000ERR:msg"=服务器回的错误(该显示而非误报没网)；否则=密文串 */
    fun shareText(code: String): String? = try {
        val conn = ZalvebexTls.open("$base/share/$code").apply {
            connectTimeout = 8000; readTimeout = 15000
            if (deviceId.isNotEmpty()) setRequestProperty("X-Device", deviceId)
        }
        val code2 = conn.responseCode
        val out = if (code2 in 200..299) conn.inputStream.bufferedReader().use { it.readText() }
            else {
                val err = try { conn.errorStream?.bufferedReader()?.use { it.readText() } } catch (_: Exception) { null } ?: ""
                val msg = try { org.json.JSONObject(err).optString("error", "") } catch (_: Exception) { "" }
                "\u0000ERR:" + (if (msg.isNotBlank()) msg else "HTTP $code2")
            }
        // Only an exception, such as no connection, yields null.
        conn.disconnect(); out
    } catch (e: Exception) { null }
    /** 上传数据换分享码。 */
    fun publishShare(title: String, data: String): JSONObject? = try {
        // 600000 ms applies to both the connect and the read timeout.
        post("/share/create", JSONObject().put("device_id", deviceId).put("secret", secret)
            .put("title", title).put("data", data), 600000)   // 上传可等 10 分钟
    } catch (e: Exception) { null }

    // ==== 账户系统（注册/登录）====
    /** 注册账户（用户名 + 密码上传服务端） */
    fun authRegister(user: String, pass: String): JSONObject? = try {
        post("/auth/register", JSONObject().put("user", user).put("pass", pass)
            .put("device_id", deviceId).put("secret", secret))
    } catch (e: Exception) { null }
    /** 登录（用户名 + 密码） */
    fun authLogin(user: String, pass: String): JSONObject? = try {
        // Login sends only the credentials, without device_id or secret.
        post("/auth/login", JSONObject().put("user", user).put("pass", pass))
    } catch (e: Exception) { null }

    fun chatDel(id: Long): JSONObject? = try {
        post("/chat/del", JSONObject().put("device_id", deviceId).put("secret", secret).put("id", id))
    } catch (e: Exception) { null }

    // ===== 聊天长轮询（服务器挂起到有新消息再返回）=====
    fun chatWait(after: Long, waitSec: Int = 20): JSONObject? = try {
        // 连接 8s 超时，读取等新消息可较久
        val conn = ZalvebexTls.open("$base/chat/messages?after=$after&wait=$waitSec").apply {
            // The read timeout is 10 s longer than the server's hold: waitSec 20 gives 30000 ms,
            // so an empty long-poll reply arrives before the socket times out.
            connectTimeout = 8000; readTimeout = (waitSec + 10) * 1000
        }
        readJson(conn)
    } catch (e: Exception) { null }

    // ==== 付费生图（计费在服务器：价目、余额、生成）====
    fun paidGet(path: String): JSONObject = get(path)
    /**
     * put modifies the caller's JSONObject in place. Exceptions reach the caller, and the 180 s
     * timeout covers slow generation.
     */
    fun paidPost(path: String, body: JSONObject): JSONObject =
        post(path, body.put("device_id", deviceId).put("secret", secret), 180000)

    // ---- 内部 ----
    private fun regBody(): JSONObject {
        val o = JSONObject().put("id", deviceId).put("name", "${Build.MODEL}·创作端")
        // The secret is included only once one is held, so the first registration sends the id,
        // name and android_id alone.
        if (secret.isNotEmpty()) o.put("secret", secret)
        if (androidId.isNotEmpty()) o.put("android_id", androidId)
        return o
    }

    /**
     * sync fills this from /register responses.
     */
    @Volatile private var session: String = ""   // session token（/register 下发）
    private fun post(path: String, body: JSONObject, timeoutMs: Int = 6000): JSONObject {
        val conn = ZalvebexTls.open(base + path).apply {
            // The same value bounds both connecting and waiting for the reply.
            requestMethod = "POST"; connectTimeout = timeoutMs; readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        return readJson(conn)
    }

    private fun get(path: String): JSONObject {
        val conn = ZalvebexTls.open(base + path).apply {
            connectTimeout = 6000; readTimeout = 6000
        }
        return readJson(conn)
    }

    private fun readJson(conn: java.net.HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // A null stream, for example a non-2xx reply with no error body, becomes empty text.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        // A 500 HTML page becomes {"ok":false} and an empty 204 becomes {"ok":true}. A JSON body
        // is returned as-is even on error statuses, and a malformed body starting with "{" throws
        // JSONException to the caller.
        return if (text.isNotEmpty() && text.trimStart().startsWith("{")) JSONObject(text)
        else JSONObject().put("ok", code in 200..299)
    }
}
