/*
 * Stand-in for the community server (stubs/): device registration with a ban list, the AI call gate
 * with a daily quota per device, call reports, announcement, version and feedback; the chat room
 * (accounts, send, long-poll, recall), share codes, and the paid image tier (price list, balance,
 * generation), whose billing answers unpaid unless test code fills `paid`. All state is in memory;
 * it listens on 127.0.0.1 only.
 */
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CommunityServer(port: Int = 0, var quota: Int = 200) : StandIn(port) {
    class Device(val id: String, var name: String, var secret: String)

    val devices = ConcurrentHashMap<String, Device>()
    val banned: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val feedbacks = CopyOnWriteArrayList<JSONObject>()
    var announcement = "欢迎来到剧本创作社区"
    var version = JSONObject().put("version", "1.0.0").put("notes", "")
    private val calls = ConcurrentHashMap<String, Int>()   // "day|device" -> calls that day

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    /** The device whose id and secret the body carries, or null. */
    private fun auth(b: JSONObject): Device? =
        devices[b.optString("device_id")]?.takeIf { it.secret.isNotEmpty() && it.secret == b.optString("secret") }

    override fun handle(r: Req): Res? = when (r.method + " " + r.path) {
        "POST /register" -> register(r.json)
        "POST /callgate" -> callgate(r.json)
        "POST /report" -> {
            if (auth(r.json) == null) err("secret 无效", 403)
            else { reports += r.json; json(JSONObject().put("ok", true)) }
        }
        "GET /announce" -> json(JSONObject().put("ok", true).put("text", announcement))
        "GET /version" -> json(version)
        "POST /feedback" -> {
            val text = r.json.optString("text").trim()
            if (auth(r.json) == null) err("secret 无效", 403)
            else if (text.isEmpty()) err("内容为空")
            else { feedbacks += r.json; json(JSONObject().put("ok", true)) }
        }
        // ---- chat room, accounts and share codes ----
        "POST /auth/register" -> authRegister(r.json)
        "POST /auth/login" -> authLogin(r.json)
        "POST /chat/send" -> chatSend(r)
        "GET /chat/messages" -> chatMessages(r)
        "POST /chat/del" -> chatDel(r)
        "POST /share/create" -> shareCreate(r.json)
        "GET /paid/prices" -> json(JSONObject().put("ok", true).put("items", JSONArray(paidPrices.map {
            JSONObject().put("name", it.first).put("price", it.second).put("ok", it.third) })))
        "POST /paid/quota" -> auth(r.json)?.let { json(JSONObject().put("ok", true).put("text", paidText(it))) } ?: err("secret 无效", 403)
        "POST /paid/image" -> paidImage(r.json)
        else -> if (r.method == "GET" && r.path.startsWith("/share/")) shareGet(r.path.removePrefix("/share/")) else null
    }

    // ================= chat room, accounts and share codes =================
    class Account(val user: String, val pass: String, val admin: Boolean)
    class Share(val title: String, val data: String)

    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, Account>()
    /** The room's messages in id order, as sent to the clients. Guarded by itself; wait/notify wakes long-polls. */
    val messages = ArrayList<JSONObject>()
    val shares = ConcurrentHashMap<String, Share>()
    private var lastId = 0L
    private val waiting = java.util.concurrent.atomic.AtomicInteger()

    private fun authRegister(b: JSONObject): Res {
        val user = b.optString("user").trim(); val pass = b.optString("pass")
        if (user.length < 2 || pass.length < 4) return err("用户名至少 2 位，密码至少 4 位")
        val a = synchronized(accounts) {
            if (accounts.containsKey(user)) return err("用户名已被注册")
            // The first two accounts are the room's admins.
            Account(user, pass, accounts.size < 2).also { accounts[user] = it }
        }
        return signedIn(a)
    }

    private fun authLogin(b: JSONObject): Res {
        val a = accounts[b.optString("user").trim()]
        if (a == null || a.pass != b.optString("pass")) return err("用户名或密码错误", 403)
        return signedIn(a)
    }

    private fun signedIn(a: Account): Res {
        val t = newToken(); tokens[t] = a
        return json(JSONObject().put("ok", true).put("token", t).put("user", a.user).put("admin", a.admin))
    }

    private fun chatSend(r: Req): Res {
        val a = tokens[r.header("X-Auth-Token") ?: ""] ?: return err("请先登录", 401)
        val text = r.json.optString("text").trim()
        if (text.isEmpty()) return err("内容为空")
        val code = r.json.optString("code")
        val m = JSONObject().put("device", r.json.optString("device_id")).put("name", a.user).put("admin", a.admin)
            .put("text", text.take(300)).put("kind", "text").put("code", code)
            .put("time", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            .put("ts", System.currentTimeMillis())
        // A message that hands out a known share code carries its card.
        shares[code]?.let { m.put("share", JSONObject().put("code", code).put("title", it.title).put("script", true)) }
        synchronized(messages) { m.put("id", ++lastId); messages += m; (messages as Object).notifyAll() }
        return json(JSONObject().put("ok", true).put("id", m.getLong("id")))
    }

    /** after=N: the messages with a larger id; wait=S holds the answer until there is one or S seconds pass. */
    private fun chatMessages(r: Req): Res {
        val after = r.query["after"]?.toLongOrNull() ?: 0L
        val end = System.currentTimeMillis() + 1000L * (r.query["wait"]?.toLongOrNull() ?: 0L)
        val out = JSONArray()
        waiting.incrementAndGet()
        try {
            synchronized(messages) {
                while (true) {
                    messages.filter { it.getLong("id") > after }.forEach { out.put(it) }
                    val left = end - System.currentTimeMillis()
                    if (out.length() > 0 || left <= 0) break
                    (messages as Object).wait(left)
                }
            }
        } finally { waiting.decrementAndGet() }
        // Online: the clients holding a long-poll now, and the one asking.
        return json(JSONObject().put("ok", true).put("msgs", out).put("online", waiting.get() + 1))
    }

    private fun chatDel(r: Req): Res {
        val a = tokens[r.header("X-Auth-Token") ?: ""] ?: return err("请先登录", 401)
        val id = r.json.optLong("id")
        synchronized(messages) {
            val m = messages.find { it.getLong("id") == id } ?: return err("消息不存在", 404)
            if (m.getString("name") != a.user && !a.admin) return err("只能撤回自己的消息", 403)
            messages.remove(m)
        }
        return json(JSONObject().put("ok", true))
    }

    private fun shareCreate(b: JSONObject): Res {
        if (auth(b) == null) return err("secret 无效", 403)
        val data = b.optString("data")
        if (data.isEmpty()) return err("内容为空")
        val code = generateSequence { UUID.randomUUID().toString().take(6).uppercase() }.first { !shares.containsKey(it) }
        shares[code] = Share(b.optString("title"), data)
        return json(JSONObject().put("ok", true).put("code", code))
    }

    private fun shareGet(code: String): Res {
        val s = shares[code] ?: return err("口令不存在", 404)
        return Res(200, s.data.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
    }

    private fun register(b: JSONObject): Res {
        val id = b.optString("id").trim()
        if (id.isEmpty()) return err("缺少设备 id")
        if (id in banned) return json(JSONObject().put("ok", false).put("error", "设备已被封禁"))
        val given = b.optString("secret", "")
        val known = devices[id]
        if (known != null && given.isNotEmpty() && given != known.secret)
            return json(JSONObject().put("ok", false).put("error", "secret 无效，请重新注册"))
        val d = known ?: Device(id, b.optString("name"), "").also { devices[id] = it }
        // A device that comes back without its secret (a reinstall), or that this server has never
        // seen (it moved here from another server), is issued a new one.
        if (given.isEmpty() || known == null) d.secret = newToken()
        d.name = b.optString("name", d.name)
        return json(JSONObject().put("ok", true).put("secret", d.secret).put("session", newToken()))
    }

    private fun callgate(b: JSONObject): Res {
        val d = auth(b) ?: return json(JSONObject().put("allow", false).put("reason", "auth"))
        if (d.id in banned) return json(JSONObject().put("allow", false).put("reason", "banned"))
        val key = LocalDate.now().toString() + "|" + d.id
        synchronized(calls) {
            val used = calls[key] ?: 0
            if (used >= quota) return json(JSONObject().put("allow", false).put("reason", "limit").put("calls_today", used))
            calls[key] = used + 1
            return json(JSONObject().put("allow", true).put("calls_today", used + 1))
        }
    }

    // ---- paid image tier (ImageGen): nobody is paid unless test code puts a balance here ----
    /** Paid images left per device id. */
    val paid = ConcurrentHashMap<String, Int>()
    var paidPrices = listOf(Triple("1K", "0.1 元/张", true), Triple("2K", "0.2 元/张", true), Triple("4K", "0.5 元/张", false))

    private fun paidText(d: Device) = paid[d.id]?.let { "付费余额：剩 $it 张" } ?: "未开通付费生图（余额 0）"

    private fun paidImage(b: JSONObject): Res {
        val d = auth(b) ?: return err("secret 无效", 403)
        val left = paid[d.id] ?: 0
        if (left <= 0) return json(JSONObject().put("ok", false).put("error", "未开通付费生图或余额不足"), 402)
        if (paidPrices.none { it.first == b.optString("size") && it.third }) return err("档位 ${b.optString("size")} 暂不可用")
        paid[d.id] = left - 1
        val png = solidPng(b.optString("prompt"), "1:1")
        return json(JSONObject().put("ok", true).put("b64_json", java.util.Base64.getEncoder().encodeToString(png)).put("quota", paidText(d)))
    }
}
