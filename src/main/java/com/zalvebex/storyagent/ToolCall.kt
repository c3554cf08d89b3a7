package com.zalvebex.storyagent

/** 一次工具调用（id、名称、参数） */
data class ToolCall(var id: String = "", var name: String = "", var args: String = "")
