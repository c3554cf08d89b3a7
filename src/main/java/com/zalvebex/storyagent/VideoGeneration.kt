/*
 * Starts an Agnes video job in reference, keyframe or text mode. When a mode's required inputs are
 * missing, it returns a message instead of calling. Exceptions become failure strings. The parsed
 * task id and the message are then applied on the main thread.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频生成任务（reference/keyframe/text 三种模式）。
 * 每个分支返回 r。
 */
suspend fun runVideoGeneration(
    mode: String,
    refs: List<String>,
    pr: String, sec: String, ar: String, ff: String, lf: String,
    result: MutableState<String>,
    taskId: MutableState<String>,
    lastVideoPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>
) {
    val r = try {
            // Any mode other than reference or keyframe falls through to text.
            if (mode == "reference") {
                if (refs.isEmpty()) "reference 模式要先选参考图"
                else AgnesVideo.reference(pr, refs, sec, ar) { }
            } else if (mode == "keyframe") {
                // Either frame alone is enough; the job is rejected only when both are blank.
                if (ff.isBlank() && lf.isBlank()) "keyframe 模式要至少一张首帧/尾帧图"
                else AgnesVideo.keyframe(pr, ff, lf, sec) { }
            } else AgnesVideo.text(pr, sec, ar) { }
        } catch (e: Exception) { "生成失败：" + (e.message ?: "未知错误").take(300) }
    // Parsed from every message, including validation and failure text.
    val newVid = extractTaskId(r)
    withContext(Dispatchers.Main) {
        applyTaskVideoResult(r, newVid, result, taskId, lastVideoPath, busy, tick)
    }
}
