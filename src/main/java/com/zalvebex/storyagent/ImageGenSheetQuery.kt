/*
 * Queries a video task off the main thread and applies the text outcome on the main thread.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 查询视频任务状态，切主线程回写结果。*/
internal suspend fun queryAgnesVideo(
    tid: String,
    result: MutableState<String>,
    lastVideoPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Exceptions become a message capped at 200 characters, so the result step still runs.
    val r = try {
        AgnesVideo.query(tid)
    } catch (e: Exception) {
        "查询失败：${e.message.orEmpty().take(200)}"
    }
    withContext(Dispatchers.Main) { applyVideoResult(r, result, lastVideoPath, busy, tick) }
}
