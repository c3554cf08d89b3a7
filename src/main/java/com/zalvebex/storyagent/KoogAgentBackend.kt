/*
 * Sends one chat turn through Koog's OpenAI client when it can, and through AiClient otherwise.
 * chat picks the route. koogChat builds a client from AiConfig and the shared HTTP client, turns
 * the ChatMsg history into a Koog prompt, and converts OpenAI-style tool specs with descriptors
 * and typeOf. The reply comes back in one piece and is folded into a single assistant ChatMsg. Any
 * exception on that path reruns the turn through AiClient with the original arguments.
 */
package com.zalvebex.storyagent

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.clients.openai.OpenAIClientSettings
import ai.koog.prompt.executor.clients.openai.OpenAILLMClient
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message

import io.ktor.client.HttpClient

import kotlinx.datetime.Clock

import org.json.JSONArray

/**
 * AgentBackend 的 Koog 实现:把整轮对话交给 Koog 跑。
 * 仅支持文本消息;含图或未配置 apiKey 时走 AiClient 路径,Koog 出错时也回退到 AiClient。
 */
class KoogAgentBackend : AgentBackend {
    override suspend fun chat(
        messages: List<ChatMsg>,
        tools: JSONArray?,
        onDelta: (String, String, List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean,
    ): ChatMsg {
        val hasVision = messages.any { it.images.isNotEmpty() }
        if (hasVision || AiConfig.apiKey.isBlank()) return AiClient.chat(messages, tools, onDelta, isCancelled)
        return try {
            koogChat(messages, tools)
        } catch (e: Exception) {
            AiClient.chat(messages, tools, onDelta, isCancelled)
        }
    }

    private suspend fun koogChat(messages: List<ChatMsg>, tools: JSONArray?): ChatMsg {
        // Koog's default chat path is "v1/chat/completions", so a trailing /v1 comes off the base.
        val base = AiConfig.baseUrl.trim().trimEnd('/').let { if (it.endsWith("/chat/completions")) it.removeSuffix("/chat/completions") else it }.removeSuffix("/v1")
        val http = httpClient()
        val client = OpenAILLMClient(
            AiConfig.apiKey.trim(),
            settings = OpenAIClientSettings(baseUrl = base),
            baseClient = http,
            clock = Clock.System,
        )
        val model = LLModel(LLMProvider.OpenAI, AiConfig.model, listOf(LLMCapability.Completion, LLMCapability.Temperature, LLMCapability.Tools, LLMCapability.OpenAIEndpoint.Completions), AiConfig.ctxWindow.toLong())
        val prompt = prompt("storyagent") {
            // Tool results are sent as user messages that name the tool, blank assistant turns are
            // dropped, and messages with any other role are ignored.
            for (m in messages) when (m.role) {
                "system" -> system(m.content)
                "user" -> user(m.content)
                "assistant" -> if (m.content.isNotBlank()) assistant(m.content)
                "tool" -> user("（工具 ${m.name ?: ""} 的结果：${m.content}）")
            }
        }
        val tds = if (tools == null) emptyList() else descriptors(tools)
        val resp = client.execute(prompt, model, tds)
        val out = ChatMsg(role = "assistant")
        val sb = StringBuilder()
        for (r in resp) {
            // Assistant text is concatenated in response order. Each tool call becomes a ToolCall,
            // with the id defaulting to "call", the name to empty and the arguments to "{}" when
            // those fields are null.
            when (r) { is Message.Assistant -> sb.append(r.content ?: ""); is Message.Tool.Call -> out.toolCalls.add(ToolCall(r.id ?: "call", r.tool ?: "", r.content ?: "{}")); else -> {} }
        }
        out.content = sb.toString()
        return out
    }

    private fun httpClient(): HttpClient = SharedHttp.client

    /** 把 OpenAI function 格式 specs → Koog 工具描述符。 */
    private fun descriptors(specs: JSONArray): List<ToolDescriptor> {
        val out = ArrayList<ToolDescriptor>()
        for (i in 0 until specs.length()) {
            // Entries without a function object or without a non-blank name are skipped, so the
            // result can be shorter than specs.
            val fn = specs.optJSONObject(i)?.optJSONObject("function") ?: continue
            val name = fn.optString("name"); if (name.isBlank()) continue
            val desc = fn.optString("description")
            val params = fn.optJSONObject("parameters")
            val requiredSet = ArrayList<String>()
            params?.optJSONArray("required")?.let { arr -> for (j in 0 until arr.length()) requiredSet.add(arr.optString(j)) }
            val props = params?.optJSONObject("properties")
            val req = ArrayList<ToolParameterDescriptor>(); val opt = ArrayList<ToolParameterDescriptor>()
            if (props != null) {
                val it = props.keys()
                while (it.hasNext()) {
                    val key = it.next(); val p = props.optJSONObject(key) ?: continue
                    val pd = ToolParameterDescriptor(key, p.optString("description"), typeOf(p.optString("type")))
                    // A property is required only if its name appears in the spec's required
                    // array. Required names with no matching property add nothing.
                    if (requiredSet.contains(key)) req.add(pd) else opt.add(pd)
                }
            }
            out.add(ToolDescriptor(name, desc, req, opt))
        }
        return out
    }

    /**
     * Maps JSON Schema type names: number becomes Float, and anything else, including array,
     * object or a missing type, falls back to String.
     */
    private fun typeOf(t: String): ToolParameterType = when (t) {
        "integer" -> ToolParameterType.Integer; "number" -> ToolParameterType.Float; "boolean" -> ToolParameterType.Boolean; else -> ToolParameterType.String
    }
}
