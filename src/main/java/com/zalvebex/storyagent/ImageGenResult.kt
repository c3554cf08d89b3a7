/*
 * Publishes a finished image generation to Compose state: the message, an optional preview, then
 * clears busy and bumps tick.
 */
package com.zalvebex.storyagent

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/**
 * 把 generate 拿到的结果写进 4 个 UI state。
 * bmp 为 null 时不更新 preview。
 */
fun applyGenerateResult(
    r: String,
    bmp: Bitmap?,
    result: MutableState<String>,
    preview: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>
) {
    result.value = r
    // A null bitmap keeps the previous preview showing.
    if (bmp != null) preview.value = bmp
    busy.value = false
    tick.value += 1
}
