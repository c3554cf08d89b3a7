/*
 * Holds one trimmed plan string, and block() wraps it into a prompt section or returns empty.
 */
package com.zalvebex.storyagent

// 任务进度看板：保存模型调 set_todo 写入的当前计划。
object TodoBoard {
    var raw: String = ""
    fun set(s: String) { raw = s.trim() }
    // 没计划就返回空串
    fun block(): String = if (raw.isBlank()) "" else
        "\n【当前计划 todo】（每完成一步就 set_todo 更新，已完成行首标 [x]，保持计划是最新状态）\n$raw\n"
}
