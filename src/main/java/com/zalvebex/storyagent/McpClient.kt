/*
 * Keeps a list of remote MCP servers and a cache of their tools in private SharedPreferences, and
 * talks to them over HTTP POST using JSON-RPC 2.0. The user adds or removes servers, then
 * connectAndRefresh asks each saved server for its tools and rewrites the cache. callByToolName
 * finds a cached tool by its global id, sends tools/call and flattens the reply into text. Cached
 * tools point to their server by its position in the saved list, so the server list and the tool
 * cache must change together. When a request fails, the code runs the initialize handshake and
 * retries once.
 */
package com.zalvebex.storyagent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 远程 MCP 客户端（Streamable HTTP / JSON-RPC 2.0）。
 *  用户添加 MCP 服务器 URL（+ 可选 Bearer Token）→ 连上后拉取工具清单缓存；
 *  每个远程工具的 id = mcp_<服务器名>_<工具名>。 */
object McpClient {

    /**
     * Both lists are stored as JSON array strings under these keys in one preferences file.
     */
    private const val PREF = "mcp_servers"
    private const val KEY_SERVERS = "servers"
    private const val KEY_TOOLS = "tools_cache"

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private const val TIMEOUT = 20000
    private const val PROTO = "2025-06-18" // MCP 协议版本
    /**
     * One counter for all servers, so request ids rise across every call in the process.
     */
    private var nextId = 1

    data class Server(val name: String, val url: String, val token: String = "")
    /**
     * serverIdx is the server's index in listServers() at refresh time. It is not a stable key.
     */
    data class RTool(val serverIdx: Int, val name: String, val desc: String, val schema: JSONObject)

    private fun prefs(ctx: Context?) =
        (ctx ?: ProjectIo.APP)?.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Entries that are not objects or have a blank url are skipped. If the stored string cannot be
     * parsed, the result is an empty list.
     */
    fun listServers(ctx: Context? = null): List<Server> {
        val p = prefs(ctx) ?: return emptyList()
        return try {
            val arr = JSONArray(p.getString(KEY_SERVERS, "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val url = o.optString("url"); if (url.isBlank()) return@mapNotNull null
                Server(o.optString("name", "MCP"), url, o.optString("token", ""))
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Replaces the whole stored list and returns a status message for the user instead of
     * throwing.
     */
    fun saveServers(ctx: Context? = null, list: List<Server>): String {
        val p = prefs(ctx) ?: return "缺少上下文"
        return try {
            val arr = JSONArray(); list.forEach { arr.put(JSONObject().put("name", it.name).put("url", it.url).put("token", it.token)) }
            p.edit().putString(KEY_SERVERS, arr.toString()).apply()
            "已保存 ${list.size} 个 MCP 服务器"
        } catch (e: Exception) { "保存失败：${e.message ?: "未知"}" }
    }

    fun addServer(ctx: Context? = null, name: String, url: String, token: String): String {
        if (url.isBlank()) return "URL 不能为空"
        val cur = listServers(ctx).toMutableList()
        // A URL already in the list is replaced, so re-adding it moves it to the end with the new
        // name and token.
        cur.removeAll { it.url == url.trim() }
        cur.add(Server(name.trim().ifBlank { "MCP" }, url.trim(), token.trim()))
        return saveServers(ctx, cur)
    }

    fun removeServer(ctx: Context? = null, url: String): String {
        // The cache is cleared first because removing a server shifts the indexes that cached
        // tools rely on.
        clearToolsCache(ctx); return saveServers(ctx, listServers(ctx).filterNot { it.url == url })
    }

    fun cachedTools(ctx: Context? = null): List<RTool> {
        val p = prefs(ctx) ?: return emptyList()
        return try {
            val arr = JSONArray(p.getString(KEY_TOOLS, "[]") ?: "[]")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // An entry without a valid server index is dropped.
                val si = o.optInt("s", -1); if (si < 0) return@mapNotNull null
                RTool(si, o.optString("n"), o.optString("d"), o.optJSONObject("sch") ?: JSONObject())
            }
        } catch (e: Exception) { emptyList() }
    }

    fun clearToolsCache(ctx: Context? = null) { prefs(ctx)?.edit()?.putString(KEY_TOOLS, "[]")?.apply() }

    private fun saveToolsCache(ctx: Context? = null, tools: List<RTool>) {
        val p = prefs(ctx) ?: return
        val arr = JSONArray(); tools.forEach { arr.put(JSONObject().put("s", it.serverIdx).put("n", it.name).put("d", it.desc).put("sch", it.schema)) }
        p.edit().putString(KEY_TOOLS, arr.toString()).apply()
    }

    fun toolId(sName: String, tName: String): String {
        // Every character outside ASCII letters, digits, underscore and that CJK range becomes
        // "_". For example, ("my srv", "get-file") gives "mcp_my_srv_get_file".
        fun c(s: String) = s.replace(Regex("[^A-Za-z0-9_\\u4e00-\\u9fa5]"), "_")
        return "mcp_${c(sName)}_${c(tName)}"
    }

    // ---- JSON-RPC 传输（Streamable HTTP）----
    private fun post(s: Server, body: JSONObject): JSONObject {
        // Each request opens a new connection and closes it in finally. No session state is kept
        // between calls.
        val c = URL(s.url).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = "POST"; connectTimeout = TIMEOUT; readTimeout = TIMEOUT; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json, text/event-stream")
                setRequestProperty("MCP-Protocol-Version", PROTO)
                if (s.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${s.token}")
            }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            // Non-2xx bodies are still read, so a JSON-RPC error object in them can be parsed.
            val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // 上游可能返回 SSE（event: message / data: {...}）或直接 JSON
            val json = if (raw.contains("data:")) {
                // Only the last data line is used. For example, "event: message\ndata: {\"id\":1}"
                // gives {"id":1}.
                raw.lines().lastOrNull { it.startsWith("data:") }?.removePrefix("data:")?.trim().orEmpty()
            } else raw
            if (json.isBlank()) throw Exception("HTTP $code 空响应")
            return JSONObject(json)
        } finally { c.disconnect() }
    }

    private fun rpc(s: Server, method: String, params: JSONObject?): JSONObject {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", nextId++).put("method", method)
        params?.let { body.put("params", it) }
        val resp = post(s, body)
        if (resp.has("error")) {
            val e = resp.getJSONObject("error")
            // Uses the error message, or the numeric code if there is no message.
            throw Exception("$method 失败：${e.optString("message", e.optInt("code").toString())}")
        }
        // A reply with no result becomes an empty object, so callers always get a JSONObject.
        return resp.optJSONObject("result") ?: JSONObject()
    }

    private fun handshake(s: Server) {
        rpc(s, "initialize", JSONObject()
            .put("protocolVersion", PROTO)
            .put("capabilities", JSONObject())
            .put("clientInfo", JSONObject().put("name", "StoryAgent").put("version", "1.0")))
        // 通知（无 id，不期望响应）——失败忽略即可
        try { post(s, JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized")) } catch (_: Exception) {}
    }

    /** 拉取单个服务器的工具清单（含一次握手重试）。 */
    private fun listTools(s: Server): JSONArray {
        // The first try skips the handshake. On any failure, the code runs the handshake and tries
        // once more, and a second failure goes up to the caller.
        val res = try { rpc(s, "tools/list", JSONObject()) }
        catch (e: Exception) { handshake(s); rpc(s, "tools/list", JSONObject()) }
        return res.optJSONArray("tools") ?: JSONArray()
    }

    /** 连接所有服务器并刷新工具缓存；返回按服务器的结果摘要。 */
    fun connectAndRefresh(ctx: Context? = null): String {
        val servers = listServers(ctx)
        if (servers.isEmpty()) return "还没有 MCP 服务器，先加一个"
        val out = mutableListOf<String>()
        val all = mutableListOf<RTool>()
        servers.forEachIndexed { idx, s ->
            try {
                // Errors are caught for each server, so one bad server does not stop the others
                // and only adds a ❌ line.
                val arr = listTools(s); var cnt = 0
                for (i in 0 until arr.length()) {
                    val t = arr.optJSONObject(i) ?: continue
                    val n = t.optString("name"); if (n.isBlank()) continue
                    // Tools without a description use their name as the description. The server
                    // name is then added as a suffix below.
                    val d = t.optString("description").ifBlank { n }
                    val schema = t.optJSONObject("inputSchema") ?: JSONObject().put("type", "object")
                    all.add(RTool(idx, n, "$d（MCP：${s.name}）", schema)); cnt++
                }
                out.add("✅ ${s.name}：连上，$cnt 个工具")
            } catch (e: Exception) {
                out.add("❌ ${s.name}：${(e.message ?: "连接失败").take(80)}")
            }
        }
        // 拉不到任何工具时清空旧缓存
        if (all.isNotEmpty()) saveToolsCache(ctx, all) else clearToolsCache(ctx)
        return out.joinToString("\n")
    }

    /** 调用远程工具（tools/call）。 */
    fun callByToolName(globalId: String, argumentsJson: String): String {
        // No context is passed here, so both reads fall back to ProjectIo.APP.
        val servers = listServers(); val cached = cachedTools()
        // The id is rebuilt from the current server names. If a server was renamed after the
        // refresh, its tools stop matching until the next refresh.
        val t = cached.firstOrNull { toolId(servers.getOrNull(it.serverIdx)?.name ?: "", it.name) == globalId }
            ?: return "未知 MCP 工具：$globalId"
        val s = servers.getOrNull(t.serverIdx) ?: return "MCP 服务器已删除，请在设置里重新连接"
        // Blank arguments become {}. Bad JSON returns a message and sends no request.
        val args = try { if (argumentsJson.isBlank()) JSONObject() else JSONObject(argumentsJson) }
                   catch (e: Exception) { return "参数 JSON 解析失败：${e.message ?: ""}" }
        return try {
            val params = JSONObject().put("name", t.name).put("arguments", args)
            val res = try { rpc(s, "tools/call", params) }
                      catch (e: Exception) { handshake(s); rpc(s, "tools/call", params) }
            // A tool-level error still returns text, with the error prefix added.
            val isErr = res.optBoolean("isError", false)
            val text = extractText(res)
            if (isErr) "出错：$text" else text
        } catch (e: Exception) { "MCP 调用失败：${(e.message ?: "未知").take(200)}" }
    }

    /** 把 result.content[] 里的 text 片段拼成一段可读文本。 */
    private fun extractText(res: JSONObject): String {
        // If there is no content array, the whole result is returned as raw JSON.
        val content = res.optJSONArray("content") ?: return res.toString()
        val parts = (0 until content.length()).mapNotNull { i ->
            val c = content.optJSONObject(i) ?: return@mapNotNull null
            // Items that are not text, such as images, are left out. If nothing is left, the code
            // falls back to the raw result.
            if (c.optString("type") == "text") c.optString("text") else null
        }
        return if (parts.isEmpty()) res.toString() else parts.joinToString("\n")
    }
}
