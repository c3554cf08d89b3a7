/*
 * Copies the picked video into the library on the IO dispatcher, then either appends the returned
 * path to the input text or reports the failure through the toast state.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports the picked video and appends its library path to the input field. */
internal suspend fun handleVideoPick(
    context: Context,
    u: Uri,
    inputState: MutableState<String>,
    toastState: MutableState<String>,
) {
    val path = withContext(Dispatchers.IO) { Videos.importUri(context, u) }
    if (path != null) {
        // Trimming drops the joining space when the input was empty, leaving just the path.
        inputState.value = (inputState.value + " " + path).trim()
        toastState.value = "视频已进视频库，路径已填进输入框"
    } else {
        toastState.value = "视频导入失败（文件太大或没读到）"
    }
}
