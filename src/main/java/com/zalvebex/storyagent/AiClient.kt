/*
 * Sends chat-completion requests to an OpenAI-compatible endpoint and turns either a streamed SSE
 * reply or a whole JSON reply into one assistant ChatMsg holding content, reasoning, tool calls,
 * finish reason and token usage. Control runs from chat through RateGate.run into chatInner, which
 * tries the configured streaming mode first and falls back once to non-streaming. chatOnce rotates
 * KeyPool keys on retryable failures until reading of the response body starts. chatWithKey builds
 * and sends the request, runs an idle watchdog thread, and parses the reply with readChunk or
 * fillFromFull. The lazy client and activeCall are shared, so cancelActive can cancel the request
 * in flight from another thread; every call blocks its caller.
 *
 * Holds millisecond limits: 45 seconds for FIRST_BYTE_MS and 90 seconds for STALL_MS.
 */
package com.zalvebex.storyagent

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 首字节 / 流停滞看门狗 */
private const val FIRST_BYTE_MS = 45_000L
private const val STALL_MS = 90_000L

/** OpenAI 兼容客户端（流式 + 非流式 + tool calling），阻塞调用，调用方在后台线程跑 */
object AiClient {

    /**
     * Media type used for every request body, including the probe in probeKey.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Built once on first use; chatWithKey derives a per-request copy with newBuilder that keeps
     * the retry flag and connect/write timeouts and only replaces readTimeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS) // 单次读操作超时，不是总超时
            .build()
    }

    fun endpoint(): String {
        val b = AiConfig.baseUrl.trim().trimEnd('/')
        if (b.isEmpty()) return "https://api.openai.com/v1/chat/completions"
        return when {
            b.endsWith("/chat/completions") -> b
            b.endsWith("/v1") -> "$b/chat/completions"
            else -> "$b/v1/chat/completions"
        }
    }

    /** ChatMsg → OpenAI message 对象 */
    fun msgToJson(m: ChatMsg): JSONObject {
        // Tool results carry only plain-string content plus the optional tool_call_id and name;
        // they never get image parts or tool_calls.
        val o = JSONObject().put("role", m.role)
        if (m.role == "tool") {
            o.put("content", m.content)
            if (m.toolCallId != null) o.put("tool_call_id", m.toolCallId)
            if (m.name != null) o.put("name", m.name)
            return o
        }
        // 多模态：有配图就用 content 数组（text + image_url），否则用纯字符串
        if (m.images.isNotEmpty()) {
            // The text part always comes first, even when content is empty, followed by one
            // image_url part per entry in images, in list order.
            val arr = org.json.JSONArray()
            arr.put(JSONObject().put("type", "text").put("text", m.content))
            for (url in m.images) {
                arr.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url)))
            }
            o.put("content", arr)
        } else {
            o.put("content", m.content)
        }
        if (m.toolCalls.isNotEmpty()) {
            // Assistant tool calls are echoed back in OpenAI shape so that later tool messages can
            // match them by id; args are sent as the raw accumulated string.
            val arr = JSONArray()
            for (tc in m.toolCalls) {
                arr.put(JSONObject()
                    .put("id", tc.id)
                    .put("type", "function")
                    .put("function", JSONObject().put("name", tc.name).put("arguments", tc.args)))
            }
            o.put("tool_calls", arr)
        }
        return o
    }

    /**
     * nonStream forces "stream" to false whatever the config says. The token limit goes under the
     * configurable field name and is omitted when maxTokens is zero or negative. Tools, together
     * with tool_choice "auto", are added only when the array is non-empty. applyEffort receives
     * the fully assembled body last.
     */
    fun buildBody(messages: List<ChatMsg>, tools: JSONArray?, nonStream: Boolean = false): JSONObject {
        val body = JSONObject()
        body.put("model", AiConfig.model)
        // stream_options（末尾多回一包 usage）只对白名单里的上游加，其余不带
        val supportsUsage = run {
            // Plain substring tests on the raw baseUrl, so any URL containing "moonshot" anywhere
            // qualifies.
            val u = AiConfig.baseUrl
            u.contains("api.openai.com") || u.contains("api.deepseek.com") ||
                u.contains("bigmodel.cn") || u.contains("moonshot") || u.contains("api.moonshot.cn")
        }
        body.put("stream", if (nonStream) false else AiConfig.stream)
        if (AiConfig.stream && supportsUsage) {
            body.put("stream_options", JSONObject().put("include_usage", true))
        }
        body.put("temperature", AiConfig.temperature)
        if (AiConfig.maxTokens > 0) body.put(AiConfig.maxTokenField, AiConfig.maxTokens)
        val arr = JSONArray(); for (m in messages) arr.put(msgToJson(m)); body.put("messages", arr)
        if (tools != null && tools.length() > 0) { body.put("tools", tools); body.put("tool_choice", "auto") }
        AiConfig.applyEffort(body)
        return body
    }

    /** 上游错误对象（error 为对象或数组）→ HttpStatusException；没有则 null */
    private fun upstreamError(o: JSONObject): HttpStatusException? {
        // "error" may be an object or an array; for an array only its first object is used, and
        // with neither present the chunk is not treated as an error.
        val err = o.optJSONObject("error")
            ?: o.optJSONArray("error")?.let { if (it.length() > 0) it.optJSONObject(0) else null }
            ?: return null
        // Message fallback order: "message", then "type", then the whole error object as JSON
        // text.
        val msg = err.optString("message").ifBlank { err.optString("type").ifBlank { err.toString() } }
        // code 不是 4xx/5xx 就按 502
        val code = err.optInt("code", 502).let { if (it in 400..599) it else 502 }
        return HttpStatusException(code, "上游报错：$msg")
    }

    /** 流式主入口：增量回调。isCancelled 检查中断。返回完整 ChatMsg（含 tool_calls） */
    fun chat(
        messages: List<ChatMsg>,
        tools: JSONArray?,
        onDelta: (reasoning: String, content: String, tools: List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean
    ): ChatMsg = RateGate.run { chatInner(messages, tools, onDelta, isCancelled) }

    /** 流式优先；流式失败且未取消时，自动降级成非流式再试一次。 */
    fun chatInner(
        messages: List<ChatMsg>,
        tools: JSONArray?,
        onDelta: (String, String, List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean
    ): ChatMsg {
        // The first attempt uses the configured mode, so with streaming disabled in config it is
        // already non-streaming.
        return try {
            chatOnce(messages, onDelta, isCancelled, nonStream = false, tools = tools)
        } catch (e: Exception) {
            // Falls back only when streaming is configured and the user has not cancelled; the
            // retry runs the whole key rotation of chatOnce again in non-streaming mode.
            if (!AiConfig.stream || isCancelled()) throw e
            chatOnce(messages, onDelta, isCancelled, nonStream = true, tools = tools)
        }
    }

    /** 当前在飞的请求 */
    @Volatile private var activeCall: Call? = null
    /** 打断当前在飞请求：取消连接 → 阻塞中的 execute()/读流抛异常。 */
    fun cancelActive() { try { activeCall?.cancel() } catch (_: Exception) {} }

    /** 探活：用一个明文 key 直接打一发最小请求，返回 (通了, 说明)。不过 RateGate/流式重试。 */
    fun probeKey(key: String): Pair<Boolean, String> {
        // Unlike endpoint(), this appends only "/chat/completions" without "/v1", and a URL that
        // contains that path anywhere is used unchanged.
        val base = AiConfig.baseUrl.trim().trimEnd('/')
        if (base.isBlank()) return false to "地址没填"
        val url = if (base.contains("/chat/completions")) base else base + "/chat/completions"
        // A minimal fixed request that always uses the literal "max_tokens" field rather than
        // AiConfig.maxTokenField.
        val body = JSONObject()
            .put("model", AiConfig.model)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "ping")))
            .put("max_tokens", 8).put("stream", false).toString()
        return try {
            // A fresh client with short timeouts; this call is never stored in activeCall, so
            // cancelActive cannot interrupt it.
            val c = okhttp3.OkHttpClient.Builder().connectTimeout(12, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS).build()
            val rq = okhttp3.Request.Builder().url(url)
                .addHeader("Authorization", "Bearer ${key.trim()}")
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .post(body.toRequestBody(JSON_TYPE)).build()
            c.newCall(rq).execute().use { r ->
                val code = r.code
                val txt = try { r.body?.string().orEmpty() } catch (_: Exception) { "" }
                // Any 2xx status counts as working; otherwise the result text is the status plus
                // up to 80 characters of the body, and exceptions become their message or class
                // name.
                if (code in 200..299) true to "通了（HTTP $code）" else false to "HTTP $code ${txt.take(80)}"
            }
        } catch (e: Exception) { false to (e.message ?: e.javaClass.simpleName) }
    }

    /** 多 Key 池：逐个候选 key 试（最多 3 个）：401/403/429/5xx 和网络异常换下一个重试。 */
    private fun chatOnce(
        messages: List<ChatMsg>,
        onDelta: (String, String, List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean,
        nonStream: Boolean,
        tools: JSONArray?
    ): ChatMsg {
        // Attempt count is the candidate count clamped to 1..3: five keys give three attempts, and
        // zero candidates still give one attempt.
        val k = KeyPool.candidateCount().coerceAtMost(3).coerceAtLeast(1)
        var lastErr: Exception? = null
        for (attempt in 1..k) {
            val key = KeyPool.nextKey()
            // 已开始读响应就不再换 key 重试
            val started = booleanArrayOf(false)
            try {
                return chatWithKey(key, messages, onDelta, isCancelled, nonStream, tools, onStarted = { started[0] = true })
            } catch (e: Exception) {
                lastErr = e
                val code = (e as? HttpStatusException)?.code ?: -1
                // code -1 covers every exception that is not an HttpStatusException, such as
                // network errors, watchdog cancellation or the blank-key IllegalStateException, so
                // these are retried; 400, 404 and other 4xx codes are not.
                val retry = code == 401 || code == 403 || code == 429 || code >= 500 || code == -1
                // noteFailure is recorded only when moving on to another key, so the key of the
                // final failing attempt is not noted.
                if (!retry || started[0] || attempt == k || isCancelled()) throw e
                KeyPool.noteFailure(key)
            }
        }
        throw lastErr ?: RuntimeException("请求失败")
    }

    /** 单 key 完成一轮读流/读 JSON。onStarted：开始读响应体时调用，chatOnce 据此不再换 key 重试。 */
    private fun chatWithKey(
        authKey: String,
        messages: List<ChatMsg>,
        onDelta: (String, String, List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean,
        nonStream: Boolean,
        tools: JSONArray?,
        onStarted: () -> Unit
    ): ChatMsg {
        // The body is built before the key check, so a blank key still costs one body build before
        // failing.
        val body = buildBody(messages, tools, nonStream)
        if (authKey.isBlank()) throw IllegalStateException("没有可用的 API Key：请到 设置 → AI → API Key 填一把，或在「密钥池」里加几把轮询")

        // Accept asks for an event stream only when this round is actually streaming.
        val rb = Request.Builder()
            .url(endpoint())
            .post(body.toString().toRequestBody(JSON_TYPE))
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Accept", if (AiConfig.stream && !nonStream) "text/event-stream" else "application/json")
            .header("Authorization", "Bearer ${authKey.trim()}")
        // 自定义请求头（JSON 对象原文，如 {"User-Agent":"x"}）
        val customHdr = AiConfig.extraHeaders.trim()
        // Extra headers must be JSON object text; each entry is applied with header(), which
        // replaces an earlier value, so these entries can override Content-Type, Accept or
        // Authorization set above.
        if (customHdr.startsWith("{")) {
            try {
                val hj = org.json.JSONObject(customHdr)
                val it = hj.keys()
                while (it.hasNext()) { val k = it.next(); rb.header(k, hj.optString(k)) }
            } catch (_: Exception) { /* 写坏的自定义头忽略 */ }
        }
        // 请求超时（秒）→ readTimeout；0 = 不限制
        val hardCapSec = AiConfig.reqTimeoutSec
        // readTimeout limits each single read; a setting of 0 tells OkHttp not to time out reads
        // at all.
        val call = client.newBuilder()
            .readTimeout(if (hardCapSec>0) hardCapSec.toLong() else 0L, TimeUnit.SECONDS)
            .build().newCall(rb.build())
        // Published for cancelActive; it is replaced on every request and is not cleared
        // afterwards.
        activeCall = call
        // 空闲看门狗：工具参数齐了之后 30s 直接断；否则按空闲时长断
        // （参数齐 12s / 已出首个数据行 90s / 未出 45s），断开后阻塞的读流抛异常
        val lastDataAt = AtomicLong(System.currentTimeMillis())
        val gotFirst = AtomicBoolean(false)
        val wdFired = AtomicBoolean(false)
        // 所有具名 tool_call 的 args 都已可解析时置位
        val toolsComplete = AtomicBoolean(false)
        // toolsComplete 首次置位的时间戳
        val toolsCompleteAt = AtomicLong(0)
        // Wakes once per second. Once the tool arguments first become complete, the call is
        // cancelled 30 s later regardless of activity; otherwise the call is cancelled when the
        // idle time exceeds the current cap. Cancelling makes the blocked execute or readLine
        // fail, and wdFired lets the reader tell this apart from a user cancel.
        val watchdog = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try { Thread.sleep(1000) } catch (_: InterruptedException) { return@Thread }
                val now = System.currentTimeMillis()
                val tca = toolsCompleteAt.get()
                if (tca > 0 && now - tca > 30_000L) {
                    wdFired.set(true); runCatching { call.cancel() }; return@Thread
                }
                val idle = now - lastDataAt.get()
                // Example: after a first data line, 91 s of silence exceeds the 90 s cap; before
                // any data line, 46 s already exceeds the 45 s cap.
                val cap = if (toolsComplete.get()) 12_000L else if (gotFirst.get()) 90_000L else 45_000L
                if (idle > cap) {
                    wdFired.set(true)
                    runCatching { call.cancel() }   // 唤醒阻塞中的 execute()/读流 → 当作异常抛出去
                    return@Thread
                }
            }
        }.apply { isDaemon = true; start() }

        // The finally block interrupts the watchdog on every exit path, so it stops sleeping and
        // cannot cancel a later request's call.
        return try {
        call.execute().use { resp ->
            if (!resp.isSuccessful) {
                // Up to 600 characters of the error body become the exception message, and
                // chatOnce uses its status code to decide whether to try another key.
                val raw = try { resp.body?.string().orEmpty() } catch (_: Exception) { "" }; val payload = raw
                throw HttpStatusException(resp.code, payload.take(600))
            }
            // 请求成功，记这把 key 一次成功
            runCatching { KeyPool.noteSuccess(authKey) }
            val body = resp.body ?: throw RuntimeException("响应体为空（网关没回内容）")
            val out = ChatMsg("assistant")
            val sbContent = StringBuilder(); val sbReason = StringBuilder()
            val acc = mutableListOf<ToolCall>()   // 用 ToolCall 累积，复用它的 id/name/args 字段
            // Streams only when this round is streaming and the config enables it; otherwise the
            // body is parsed as one JSON document.
            if (!nonStream && AiConfig.stream) {
                val sbRest = StringBuilder()   // 非 SSE 行和解析失败的 data 行先攒着，读完再处理
                val reader = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
                // From here on chatOnce no longer switches keys, because partial output may
                // already have reached onDelta.
                onStarted()
                // finish_reason 已到且已有工具调用时，超过 5s 就跳出，不再等 [DONE] 或断流
                var finishDoneAt = 0L; var lastLenDoneAt = System.currentTimeMillis(); var lastLenSeen = -1
                var sawSse = false   // 是否读到过 data: 行
                while (true) {
                    // Cancellation is checked only between lines; a read that is blocked is
                    // released by cancelActive or the watchdog cancelling the call.
                    if (isCancelled()) { cancelActive(); break }
                    if (finishDoneAt > 0 && System.currentTimeMillis() - finishDoneAt > 5_000) break
                    // EOF 或读失败都当流结束
                    val line: String = run { try { reader.readLine() } catch (_: Exception) { null } } ?: break
                    val t = line.trim()
                    // 空行和 SSE 注释（":" 开头）不刷新活跃时间
                    if (t.isNotEmpty() && !t.startsWith(":")) { lastDataAt.set(System.currentTimeMillis()); gotFirst.set(true) }
                    if (t.isEmpty()) continue
                    if (!t.startsWith("data:")) {
                        // 非 SSE 行（有的上游忽略 stream，直接回整段 JSON）
                        sbRest.append(line); continue
                    }
                    sawSse = true
                    val data = t.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    // A data line that is not valid JSON is kept in sbRest with a newline, for the
                    // non-SSE handling after the loop.
                    val obj = try { JSONObject(data) } catch (_: Exception) {
                        sbRest.append(data).append('\n'); continue
                    }
                    // An error object inside the stream is thrown after onStarted has fired, so no
                    // other key is tried, but chatInner may still retry the request without
                    // streaming.
                    upstreamError(obj)?.let { throw it }
                    readChunk(obj, sbReason, sbContent, acc, onDelta, out)
                    // Recorded once; the 5 s exit is checked before each read, so it takes effect
                    // only when another line arrives.
                    if (out.finishReason.isNotBlank() && finishDoneAt == 0L && acc.isNotEmpty()) finishDoneAt = System.currentTimeMillis()
                    // 有具名工具调用且所有 args 都为空或可解析 → 置 toolsComplete 交给看门狗
                    if (acc.any { it.name.isNotBlank() }) {
                        // Blank args count as complete because they are later treated as "{}".
                        val allDone = acc.all { it.args.isBlank() || runCatching { JSONObject(it.args) }.isSuccess }
                        if (allDone) {
                            toolsComplete.set(true)
                            if (toolsCompleteAt.get() == 0L) toolsCompleteAt.set(System.currentTimeMillis())
                        }
                    }
                    // 输出总长 8s 没变且工具参数都齐了，也跳出
                    val len = acc.sumOf { it.args.length } + sbContent.length + sbReason.length
                    if (len != lastLenSeen) { lastLenSeen = len; lastLenDoneAt = System.currentTimeMillis() }
                    if (acc.isNotEmpty() && len > 0 && System.currentTimeMillis() - lastLenDoneAt > 8_000) {
                        val allDone = acc.all { it.args.isBlank() || runCatching { JSONObject(it.args) }.isSuccess }
                        if (allDone) break
                    }
                }
                // 看门狗断开（非用户取消、工具参数也没齐）→ 当作网关静默失败
                if (wdFired.get() && !isCancelled() && !toolsComplete.get()) throw SilentGatewayException(
                    if (gotFirst.get()) "网关吐了一半就没动静了（90 秒没有任何新内容）" else "网关接受了请求但 45 秒一个字都没吐（模型服务偶发挂住）")
                // 没有正文但攒了非 SSE 内容：先看是不是上游报错，再按整段 JSON 解析，解析不了就当正文
                if (sbRest.isNotEmpty() && sbContent.isEmpty()) {
                    // Runs only when the SSE lines produced no content, covering upstreams that
                    // ignore the stream flag and send one JSON document.
                    val rawAll = sbRest.toString().trim()
                    try {
                        // Upstream errors are rethrown, while parse failures fall through to the
                        // next attempt.
                        upstreamError(JSONObject(rawAll))?.let { throw it }
                    } catch (he: HttpStatusException) { throw he
                    } catch (_: Exception) {}
                    try {
                        // If the document parses but has neither content nor reasoning, control
                        // continues to the checks below.
                        fillFromFull(JSONObject(rawAll), out)
                        if (out.content.isNotEmpty() || out.reasoning.isNotEmpty()) return@use out
                    } catch (_: Exception) {
                        // Text that is not JSON becomes the reply content verbatim.
                        if (rawAll.isNotEmpty()) { out.content = rawAll; return@use out }
                    }
                }
                // Without any data line, only what fillFromFull placed in out counts; gotFirst
                // tells apart an unusable body from an empty one.
                if (!sawSse) {
                    if (out.content.isEmpty() && out.reasoning.isEmpty() && out.toolCalls.isEmpty()) throw SilentGatewayException(
                        if (gotFirst.get()) "网关回了 200，但响应体里没有正文（无法解析的内容）" else "网关回了 200，但响应体是空的（0 字节）")
                    return@use out
                }
                // SSE path: the builders overwrite whatever fillFromFull may have set.
                out.content = sbContent.toString(); out.reasoning = sbReason.toString()
            } else {
                // 非流式整段 JSON
                onStarted()
                fillFromFull(JSONObject(body.string()), out)
                return@use out
            }
            // Rebuilt from the streamed slots; empty slots left by gaps in the index numbering are
            // skipped by the filter below.
            out.toolCalls.clear()
            var droppedBroken = 0   // args 不是完整 JSON 而被丢掉的 tool call 数
            for (tc in acc) if (tc.name.isNotBlank() || tc.args.isNotBlank()) {
                // args 为空按无参调用处理
                if (tc.args.isBlank()) { tc.args = "{}"; out.toolCalls.add(tc); continue }
                val okJson = runCatching { JSONObject(tc.args) }.isSuccess
                if (!okJson) { droppedBroken++; continue }
                out.toolCalls.add(tc)
            }
            // 没有 id 的补一个本地 id
            out.toolCalls.forEachIndexed { i, tc -> if (tc.id.isBlank()) tc.id = "call_local_$i" }
            // When every call was dropped, the result is marked "tool_incomplete" unless a finish
            // reason already exists; when some calls were kept, a warning line is appended to the
            // content instead.
            if (droppedBroken > 0) {
                if (out.toolCalls.isEmpty()) {
                    if (out.finishReason.isBlank()) out.finishReason = "tool_incomplete"
                } else {
                    out.content = out.content + "\n⚠ 有 $droppedBroken 个工具调用参数不完整（流中断/被截断），已丢弃"
                }
            }
            // 正文、思考、工具调用、finish_reason 全空 → 按上游失败处理
            if (out.content.isEmpty() && out.reasoning.isEmpty() && out.toolCalls.isEmpty() &&
                out.finishReason.isBlank())
                throw SilentGatewayException("上游这轮什么都没回（无正文/无思考/无 finish_reason），多为上游过载(503)")
            return@use out
        }
        } finally { watchdog.interrupt() }
    }

    /** 解析流式一个 chunk */
    private fun readChunk(
        obj: JSONObject,
        sbReason: StringBuilder, sbContent: StringBuilder, acc: MutableList<ToolCall>,
        onDelta: (String, String, List<ToolCall>) -> Unit, out: ChatMsg
    ) {
        // usage 统计（prompt/completion/cached tokens）
        obj.optJSONObject("usage")?.let { u ->
            val pt = u.optInt("prompt_tokens", 0); val ct = u.optInt("completion_tokens", 0)
            // Only positive values overwrite the counts, so a later chunk that reports zeros does
            // not erase earlier ones.
            if (pt > 0) out.lastPromptTokens = pt
            if (ct > 0) out.lastCompletionTokens = ct
            u.optJSONObject("prompt_tokens_details")?.let { pd -> out.lastCachedTokens = pd.optInt("cached_tokens", 0) }
        }
        // A usage-only chunk without choices returns here after recording usage, without calling
        // onDelta.
        val choices = obj.optJSONArray("choices") ?: return
        if (choices.length() == 0) return
        val ch = choices.optJSONObject(0) ?: return
        // Falls back to "message" for upstreams that send whole message objects inside stream
        // chunks.
        val delta = ch.optJSONObject("delta") ?: ch.optJSONObject("message") ?: JSONObject()
        // finish_reason 只记第一次出现的值
        ch.optString("finish_reason", "").takeIf { it.isNotEmpty() && out.finishReason.isEmpty() }?.let { out.finishReason = it }
        // reasoning_content takes precedence over reasoning when both are present.
        val reason = when {
            delta.has("reasoning_content") && !delta.isNull("reasoning_content") -> delta.optString("reasoning_content", "")
            delta.has("reasoning") && !delta.isNull("reasoning") -> delta.optString("reasoning", "")
            else -> ""
        }
        val content = if (delta.has("content") && !delta.isNull("content")) delta.optString("content", "") else ""
        if (reason.isNotEmpty()) sbReason.append(reason)
        if (content.isNotEmpty()) sbContent.append(content)

        // tool_calls 增量（按 index 累积）
        val tcs = delta.optJSONArray("tool_calls")
        if (tcs != null) {
            for (i in 0 until tcs.length()) {
                val tc = tcs.optJSONObject(i) ?: continue
                // When index is missing, the item's position within this chunk is used.
                val idx = tc.optInt("index", i)
                // 一个 chunk 最多新增 tcs.length() 个调用，超出范围的 index 不接
                if (idx < 0 || idx > acc.size + tcs.length()) continue
                while (acc.size <= idx) acc.add(ToolCall())
                val slot = acc[idx]
                // id and name are replaced whenever they are present, while argument fragments are
                // appended in arrival order.
                if (tc.has("id") && !tc.isNull("id")) slot.id = tc.optString("id", "")
                val fn = tc.optJSONObject("function")
                if (fn != null) {
                    if (fn.has("name") && !fn.isNull("name")) slot.name = fn.optString("name", "")
                    slot.args += fn.optString("arguments", "")
                }
            }
        } else {
            // 老式 function_call（无 tool_calls 字段），单个函数
            val fc = delta.optJSONObject("function_call")
            if (fc != null) {
                // The legacy function_call form always accumulates into slot 0.
                if (acc.isEmpty()) acc.add(ToolCall())
                if (fc.has("name") && !fc.isNull("name"))  acc[0].name = fc.optString("name", "")
                acc[0].args += fc.optString("arguments", "")
            }
        }
        // acc.toList() copies the list, but its ToolCall objects are the same ones that keep being
        // mutated.
        onDelta(reason, content, acc.toList())
    }

    /** 非流式整段解析 */
    private fun fillFromFull(obj: JSONObject, out: ChatMsg) {
        // Unlike readChunk, usage is overwritten unconditionally, and zero is used for missing
        // fields.
        obj.optJSONObject("usage")?.let { u ->
            out.lastPromptTokens = u.optInt("prompt_tokens", 0)
            out.lastCompletionTokens = u.optInt("completion_tokens", 0)
            u.optJSONObject("prompt_tokens_details")?.let { pd -> out.lastCachedTokens = pd.optInt("cached_tokens", 0) }
        }
        // A missing or empty choices array throws, using the error message when one is present.
        val choices = obj.optJSONArray("choices") ?: throw RuntimeException(obj.optJSONObject("error")?.optString("message") ?: "返回体没有 choices")
        if (choices.length() == 0) throw RuntimeException(obj.optJSONObject("error")?.optString("message") ?: "返回体没有 choices")
        // Only the first choice is read.
        out.finishReason = choices.optJSONObject(0)?.optString("finish_reason", "") ?: ""
        val msg = choices.optJSONObject(0)?.optJSONObject("message") ?: JSONObject()
        out.content = if (msg.has("content") && !msg.isNull("content")) msg.optString("content","") else ""
        out.reasoning = when {
            msg.has("reasoning_content") && !msg.isNull("reasoning_content") -> msg.optString("reasoning_content", "")
            msg.has("reasoning") && !msg.isNull("reasoning") -> msg.optString("reasoning", "")
            else -> ""
        }
        out.toolCalls.clear()
        val tcs = msg.optJSONArray("tool_calls")
        if (tcs != null) for (i in 0 until tcs.length()) {
            val tc = tcs.optJSONObject(i) ?: continue
            val fn = tc.optJSONObject("function") ?: JSONObject()
            // Missing fields default to the id "call<i>" and the arguments "{}"; the arguments are
            // not validated as JSON here, unlike in the streaming path.
            out.toolCalls.add(ToolCall(tc.optString("id", "call$i"), fn.optString("name",""), fn.optString("arguments","{}")))
        }
    }
}
