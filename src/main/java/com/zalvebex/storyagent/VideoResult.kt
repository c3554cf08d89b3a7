/*
 * Publishes a video outcome that carries no task id. Only a ✅ message updates lastVideoPath.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

/**
 * 把视频结果写进 4 个 UI state。
 * 失败时（r 不以"✅"开头）不更新 lastVideoPath。
 */
fun applyVideoResult(
    r: String,
    result: MutableState<String>,
    lastVideoPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>
) {
    result.value = r
    if (r.startsWith("✅")) lastVideoPath.value = extractVideoPath(r)
    busy.value = false
    // tick rises once per completion, success or not.
    tick.value += 1
}
