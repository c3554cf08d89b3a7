/*
 * Stand-in for a remote MCP server (stubs/): JSON-RPC 2.0 over HTTP POST on any path, with
 * initialize, notifications/initialized, tools/list and tools/call. Its two tools do the work on
 * their arguments: word_count counts the characters of a text (blanks left out), reverse turns a
 * text around. Listens on 127.0.0.1 only.
 */
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class McpServer(port: Int = 0) : StandIn(port) {
    /** The JSON-RPC methods called, in order. */
    val calls = CopyOnWriteArrayList<String>()

    private fun tool(name: String, desc: String) = JSONObject().put("name", name).put("description", desc)
        .put("inputSchema", JSONObject().put("type", "object")
            .put("properties", JSONObject().put("text", JSONObject().put("type", "string")))
            .put("required", JSONArray().put("text")))

    override fun handle(r: Req): Res? {
        if (r.method != "POST") return null
        val b = r.json
        val method = b.optString("method")
        calls += method
        if (!b.has("id")) return Res(202, ByteArray(0))   // a notification gets no answer
        val result = when (method) {
            "initialize" -> JSONObject().put("protocolVersion", b.optJSONObject("params")?.optString("protocolVersion") ?: "2025-06-18")
                .put("capabilities", JSONObject().put("tools", JSONObject()))
                .put("serverInfo", JSONObject().put("name", "mcp-stand-in").put("version", "1.0"))
            "tools/list" -> JSONObject().put("tools", JSONArray().put(tool("word_count", "数一段文字有几个字（空白不算）"))
                .put(tool("reverse", "把一段文字倒过来")))
            "tools/call" -> {
                val p = b.optJSONObject("params") ?: JSONObject()
                val text = p.optJSONObject("arguments")?.optString("text").orEmpty()
                val out = when (p.optString("name")) {
                    "word_count" -> "字数：${text.count { !it.isWhitespace() }}"
                    "reverse" -> text.reversed()
                    else -> null
                }
                JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", out ?: "没有这个工具：${p.optString("name")}")))
                    .put("isError", out == null)
            }
            else -> return json(JSONObject().put("jsonrpc", "2.0").put("id", b.get("id"))
                .put("error", JSONObject().put("code", -32601).put("message", "method not found: $method")))
        }
        return json(JSONObject().put("jsonrpc", "2.0").put("id", b.get("id")).put("result", result))
    }
}
