/*
 * Publishes a video task outcome to Compose state. It records any parsed task id and, only on
 * success, the extracted video path. It then releases busy and increments tick.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

/**
 * 把 taskVideo 拿到的结果写进 5 个 UI state。
 * 失败时（r 不以"✅"开头）不更新 lastVideoPath。
 */
fun applyTaskVideoResult(
    r: String,
    newVid: String?,
    result: MutableState<String>,
    taskId: MutableState<String>,
    lastVideoPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>
) {
    result.value = r
    // A null id leaves the earlier task id unchanged.
    if (newVid != null) taskId.value = newVid
    if (r.startsWith("✅")) lastVideoPath.value = extractVideoPath(r)
    busy.value = false
    tick.value += 1
}
