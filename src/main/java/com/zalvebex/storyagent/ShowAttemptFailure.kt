/*
 * Sets status text: failed attempt number, optional overload note, retry delay in milliseconds.
 */
package com.zalvebex.storyagent

internal suspend fun showAttemptFailure(myRt: ChatHub.Rt, attempt: Int, overloaded: Boolean, wait: Long) { myRt.status.value = "第 ${attempt} 次失败" + (if (overloaded) "（上游过载）" else "") + "，${wait}ms 后重试" }
