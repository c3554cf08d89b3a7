/*
 * Appends an imported path to the video or image reference list, sets a status message, and always
 * clears busy.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

/**
 * 把"导入一张参考图"的结果分发到【图片生成】(refImages) 或【图生视频】(vRefImages)。
 * 在主线程调用。
 */
internal fun applyRefPickResult(
    path: String?,
    tab: MutableState<String>,
    vMode: MutableState<String>,
    vRefImages: MutableState<List<String>>,
    refImages: MutableState<List<String>>,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    if (path != null) {
        // Only the video tab in reference mode feeds vRefImages; video in any other mode falls
        // through to refImages.
        if (tab.value == "video" && vMode.value == "reference") {
            vRefImages.value = vRefImages.value + path
        } else {
            refImages.value = refImages.value + path
        }
        // The count suffix shows when either list holds more than one entry, but it counts the
        // current tab's list; for example, on the image tab with 1 ref and 2 video refs, it shows
        // 1.
        result.value = "已加参考图 $path" +
            if (refImages.value.size > 1 || vRefImages.value.size > 1)
                "（可多选，当前 ${if (tab.value == "video") vRefImages.value.size else refImages.value.size} 张）" else ""
    } else result.value = "这张图读不进来，换一张试试"
    busy.value = false
}
