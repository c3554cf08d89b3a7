/*
 * Runs a named tool call with its argument string through McpClient on the IO dispatcher.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Agent 内部工具执行路由：实际执行交给 McpClient.callByToolName（内置 + 第三方 MCP 统一）。
object StoryTools {
    suspend fun execute(name: String, args: String): String =
        withContext(Dispatchers.IO) { McpClient.callByToolName(name, args) }
}
