package com.zalvebex.storyagent

/** 一次工具调用的执行步骤 */
data class ToolStep(val name: String, val args: String = "", var result: String = "", var done: Boolean = false,
    val execAt: Long = 0L, val endAt: Long = 0L)
