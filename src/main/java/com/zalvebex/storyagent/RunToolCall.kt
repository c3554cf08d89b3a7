package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// 工具调用经 ChatHub.toolGate 一律串行执行。
internal suspend fun runToolCall(call: ToolCall): String =
    withContext(Dispatchers.IO) { ChatHub.toolGate.withLock { StoryTools.execute(call.name, call.args) } }
