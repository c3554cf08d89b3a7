/*
 * Stand-in for an OpenAI-compatible model endpoint (stubs/): POST /v1/chat/completions, answered as
 * one JSON document or as an SSE stream ("stream": true), with tool calls and usage. It is not a
 * model: its reply is computed from the messages it is sent.
 *  - last message a tool result: it quotes the trailing tool results ("工具结果：…");
 *  - last message from the user: each line "/tool NAME {json}" becomes a tool call, the other lines
 *    are echoed back ("你说：…"), plus how many images the message carried;
 *  - a system message that fixes a JSON reply with a "new" list (memory extraction): it answers a
 *    JSON object whose "new" entries are the lines of the user text that say 记住….
 * Only keys from [keys] pass (else 401). Test code may queue one-shot behaviours in [script]:
 * "silent" (200 with an empty body), "status:NNN" (that error status), "hold" (stream the first
 * piece, then hang up to 10 s). Listens on 127.0.0.1 only.
 */
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class ModelServer(port: Int = 0, val keys: Set<String> = setOf("sk-stand-in-1", "sk-stand-in-2")) : StandIn(port) {
    /** Every request body received, in order, and the key each one carried. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    val keysSeen = CopyOnWriteArrayList<String>()
    val script = ConcurrentLinkedQueue<String>()

    override fun handle(r: Req): Res? = null

    override fun stream(r: Req): Boolean {
        if (r.method != "POST" || r.path != "/v1/chat/completions") return false
        val key = r.header("Authorization").orEmpty().removePrefix("Bearer ").trim()
        keysSeen += key
        val body = r.json
        requests += body
        val mode = script.poll()
        when {
            key !in keys -> send(r, 401, JSONObject().put("error", JSONObject().put("message", "invalid api key").put("code", 401)).toString())
            mode == "silent" -> send(r, 200, "")
            mode != null && mode.startsWith("status:") -> send(r, mode.removePrefix("status:").toInt(),
                JSONObject().put("error", JSONObject().put("message", "stand-in $mode")).toString())
            else -> {
                val (content, calls) = reply(body.optJSONArray("messages") ?: JSONArray())
                val usage = JSONObject().put("prompt_tokens", body.toString().length / 4)
                    .put("completion_tokens", content.length + calls.toString().length / 4)
                if (body.optBoolean("stream")) sse(r, content, calls, usage, mode == "hold")
                else send(r, 200, JSONObject().put("id", "cmpl").put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                    .put("model", body.optString("model")).put("choices", JSONArray().put(JSONObject()
                    .put("index", 0).put("finish_reason", if (calls.length() > 0) "tool_calls" else "stop")
                    .put("message", JSONObject().put("role", "assistant").put("content", content).apply { if (calls.length() > 0) put("tool_calls", calls) })))
                    .put("usage", usage).toString())
            }
        }
        return true
    }

    /** The reply's text and tool calls, from the messages. */
    private fun reply(msgs: JSONArray): Pair<String, JSONArray> {
        val calls = JSONArray()
        val list = (0 until msgs.length()).map { msgs.getJSONObject(it) }
        val last = list.lastOrNull() ?: return "" to calls
        val sys = list.firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        if (sys.contains("\"new\":[")) {
            val facts = JSONArray()
            textOf(last).lines().filter { it.contains("记住") }.map { it.substringAfter("记住").trim() }.distinct()
                .forEach { facts.put(JSONObject().put("title", it.take(8)).put("content", it)) }
            return JSONObject().put("new", facts).toString() to calls
        }
        if (last.optString("role") == "tool") {
            val tools = list.takeLastWhile { it.optString("role") == "tool" }
            return "工具结果：" + tools.joinToString("；") { it.optString("content") } to calls
        }
        val said = ArrayList<String>()
        for (line in textOf(last).lines()) {
            if (line.startsWith("/tool ")) {
                val name = line.removePrefix("/tool ").substringBefore(' ')
                val args = line.removePrefix("/tool ").substringAfter(' ', "{}")
                calls.put(JSONObject().put("id", "call_${calls.length()}").put("type", "function")
                    .put("function", JSONObject().put("name", name).put("arguments", args)))
            } else if (line.isNotBlank()) said += line
        }
        val images = last.optJSONArray("content")?.let { a -> (0 until a.length()).count { a.getJSONObject(it).optString("type") == "image_url" } } ?: 0
        val text = (if (said.isEmpty()) "" else "你说：" + said.joinToString(" ")) + (if (images > 0) "（收到 $images 张图）" else "")
        return text to calls
    }

    private fun textOf(m: JSONObject): String = m.optJSONArray("content")?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
    } ?: m.optString("content")

    private fun send(r: Req, status: Int, text: String) {
        val b = text.toByteArray(Charsets.UTF_8)
        r.ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        r.ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) r.ex.responseBody.use { it.write(b) }
    }

    /** The reply as SSE chunks: the text a few characters at a time, each tool call in two pieces, then usage. */
    private fun sse(r: Req, content: String, calls: JSONArray, usage: JSONObject, hold: Boolean) {
        r.ex.responseHeaders.add("Content-Type", "text/event-stream")
        r.ex.sendResponseHeaders(200, 0)
        val out = r.ex.responseBody
        fun chunk(delta: JSONObject, finish: String? = null) {
            val ch = JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)
            out.write("data: ${JSONObject().put("choices", JSONArray().put(ch))}\n\n".toByteArray(Charsets.UTF_8)); out.flush()
        }
        try {
            content.chunked(4).forEachIndexed { i, piece ->
                chunk(JSONObject().put("content", piece))
                if (hold && i == 0) Thread.sleep(10_000)
            }
            for (i in 0 until calls.length()) {
                val c = calls.getJSONObject(i); val fn = c.getJSONObject("function"); val args = fn.getString("arguments")
                chunk(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", i).put("id", c.getString("id"))
                    .put("type", "function").put("function", JSONObject().put("name", fn.getString("name")).put("arguments", args.take(args.length / 2))))))
                chunk(JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", i)
                    .put("function", JSONObject().put("arguments", args.drop(args.length / 2))))))
            }
            chunk(JSONObject(), if (calls.length() > 0) "tool_calls" else "stop")
            out.write("data: ${JSONObject().put("choices", JSONArray()).put("usage", usage)}\n\ndata: [DONE]\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        } catch (_: Exception) {
            // the client hung up (stop)
        }
    }
}
