/*
 * Message record holding a role, text, reasoning, tool steps and image count, all but role
 * defaulting empty.
 */
package com.zalvebex.storyagent

data class UiMsg(
    val role: String,
    val content: String = "",
    val reasoning: String = "",
    val steps: List<ToolStep> = emptyList(),
    val imageCount: Int = 0
)
