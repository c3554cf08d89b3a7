/*
 * Implements AgentBackend by passing every chat call unchanged to AiClient.chat, including the
 * streaming callback and the cancellation check.
 */
package com.zalvebex.storyagent

import org.json.JSONArray

/** 默认后端：直接走 AiClient。 */
object HttpAgentBackend : AgentBackend {
    override suspend fun chat(messages: List<ChatMsg>, tools: JSONArray?,
        onDelta: (content: String, thinking: String, calls: List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean) = AiClient.chat(messages, tools, onDelta, isCancelled)
}
