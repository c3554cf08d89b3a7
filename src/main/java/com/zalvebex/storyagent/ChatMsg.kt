package com.zalvebex.storyagent

/**
 * 本地会话消息。
 */
data class ChatMsg(
    val role: String,
    var content: String = "",
    var reasoning: String = "",
    val toolCalls: MutableList<ToolCall> = mutableListOf(),
    val toolCallId: String? = null,
    val name: String? = null,
    /** 消息携带的图片路径 */
    val images: MutableList<String> = mutableListOf(),
    var finishReason: String = "",
    var lastPromptTokens: Int = 0,
    var lastCompletionTokens: Int = 0,
    var lastCachedTokens: Int = 0,
)
