/*
 * Copies a picked URI to a local path via Images.importUri, then dispatches it on the main thread
 * through applyRefPickResult.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导入一张参考图，并在主线程分发到图片生成/图生视频。*/
internal suspend fun importRefImage(
    context: Context,
    uri: Uri,
    tab: MutableState<String>,
    vMode: MutableState<String>,
    vRefImages: MutableState<List<String>>,
    refImages: MutableState<List<String>>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any exception becomes a null path, which the dispatcher reports as an unreadable image while
    // still clearing busy.
    val path = try {
        Images.importUri(context, uri)
    } catch (e: Exception) {
        null
    }
    withContext(Dispatchers.Main) {
        applyRefPickResult(path, tab, vMode, vRefImages, refImages, result, busy)
    }
}
