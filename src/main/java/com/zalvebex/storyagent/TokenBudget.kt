/*
 * Estimates the token cost of text and chat messages from character counts, and uses those
 * estimates to decide how much recent history to keep. estimateMsg builds on estimate. recentCount
 * and trimHistory both walk the list from the newest message backwards.
 */
package com.zalvebex.storyagent

/**
 * 上下文预算：粗略估算 token、裁剪消息历史。
 * 经验换算：CJK 汉字 ≈1 token/个，ASCII 约 4 字符/token，外加每条消息结构开销。
 */
object TokenBudget {
    /** 自动裁剪后保留的近期历史（约 token 数） */
    const val KEEP_AFTER_TRIM = 3000

    /** 压缩触发线（约 token 数），默认 6000。 */
    var trigger = 6000

    /** 对话摘要前缀标记 */
    const val SUMMARY_TAG = "【对话摘要】"

    fun estimate(text: String): Int {
        if (text.isEmpty()) return 0
        var cjk = 0
        var other = 0
        // Characters above 0x2E80 count one token each, and all others count four per token,
        // rounded up, plus 4. For example, "ab你" gives 1 + (2+3)/4 + 4 = 6.
        for (ch in text) if (ch.code > 0x2E80) cjk++ else other++
        return cjk + (other + 3) / 4 + 4
    }

    /**
     * Each message adds a fixed 8 on top of its text, plus 800 per attached image.
     */
    fun estimateMsg(m: ChatMsg): Int = estimate(m.content) + 8 + m.images.size * 800

    fun estimate(msgs: List<ChatMsg>): Int = msgs.sumOf { estimateMsg(it) }

    /** 工具 schema 自身约占用的 token */
    fun toolsOverhead(count: Int = 36): Int = (count * 63).coerceAtLeast(200)

    /** 从末尾往前数若干条（≥2，最多 12 条，或累计达到 budget 为止） */
    fun recentCount(msgs: List<ChatMsg>, budget: Int): Int {
        var t = 0; var n = 0
        for (m in msgs.asReversed()) {
            // The message that reaches the budget is still counted, and the loop stops at 12
            // messages. The result is then raised to at least 2.
            t += estimateMsg(m); n++
            if (t >= budget || n >= 12) break
        }
        return n.coerceAtLeast(2)
    }

    /** 从尾部往前收集消息，直到正文 token 累计达到 [KEEP_AFTER_TRIM] */
    fun trimHistory(msgs: List<ChatMsg>): List<ChatMsg> {
        var t = 0
        val out = ArrayList<ChatMsg>()
        for (i in msgs.indices.reversed()) {
            out.add(0, msgs[i])
            // Only message content is counted here, without the per-message or image overhead of
            // estimateMsg. The message that crosses KEEP_AFTER_TRIM is kept, and inserting at
            // index 0 preserves the original order.
            t += estimate(msgs[i].content)
            if (t >= KEEP_AFTER_TRIM) break
        }
        return out
    }

    /** 摘要提示词。硬要求：分段、保留关键标识、足够详细到"自包含"。 */
    val SUMMARY_PROMPT = """
        你是负责生成对话摘要的助手。根据「上一次的摘要」（如果有）和「最近的对话」，产出一份全新的、独立的、全面的摘要。
        这份新摘要会完全取代旧摘要，成为后续对话唯一的早期历史参考。

        【硬要求】
        1) 第一行必须是 ==========对话摘要==========
        2) 之后按这些分段写：目标与设定 / 已完成 / 当前状态 / 未完成与下一步 / 关键细节（节点 id、文件路径、参数、原话金句）
        3) 自包含：即使完全忘了原始对话，只凭这份摘要也能准确理解背景、现状、进度和下一步
        4) 既写「过程怎么推进的」，也写「实际产出了什么」（必要时引用原文、结论、参数）
        5) 只输出摘要本身，不要解释、不要打招呼，不超过 1200 字
    """.trimIndent()
}
