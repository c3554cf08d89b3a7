/*
 * Stand-in for the community server (stubs/): device registration with a ban list, the AI call gate
 * with a daily quota per device, call reports, announcement, version and feedback. All state is in
 * memory; it listens on 127.0.0.1 only.
 */
package stubs.servers

import org.json.JSONObject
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
        else -> null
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
}
