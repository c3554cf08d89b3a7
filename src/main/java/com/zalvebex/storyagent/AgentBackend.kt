/*
 * Abstracts one model chat turn behind a swappable transport, streaming partial progress through
 * onDelta.
 */
package com.zalvebex.storyagent

import org.json.JSONArray

interface AgentBackend {
    suspend fun chat(
        messages: List<ChatMsg>,
        tools: JSONArray?,
        onDelta: (String, String, List<ToolCall>) -> Unit,
        isCancelled: () -> Boolean
    ): ChatMsg
}
