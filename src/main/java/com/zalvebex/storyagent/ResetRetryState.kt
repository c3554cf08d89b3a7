/*
 * Clears one reply slot for a fresh attempt, keeping both builders and the bubble at sIdx in step.
 */
package com.zalvebex.storyagent

/**
 * Resets the live bubble before a retry: shows the retry status, drops the
 * partially streamed content and reasoning, and clears the bubble's text,
 * reasoning and images.
 */
internal fun resetRetryState(
    myRt: ChatHub.Rt,
    attempt: Int,
    sbContent: StringBuilder,
    sbReason: StringBuilder,
    sIdx: Int,
) {
    myRt.status.value = "第 $attempt 次重试（${retryDelay(attempt)}ms 后已等完）"
    sbContent.setLength(0); sbReason.setLength(0)
    // copy leaves every other bubble field unchanged.
    myRt.ui[sIdx] = myRt.ui[sIdx].copy(content = "", reasoning = "", imageCount = 0)
}
