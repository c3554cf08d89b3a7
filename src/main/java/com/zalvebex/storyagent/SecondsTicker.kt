/*
 * Counts elapsed seconds into secsS while busyS stays true, restarting at zero on each call.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 轮询"已用 秒"计数器。每秒 +1，直到 busy 为 false。
 */
suspend fun runSecondsTicker(busyS: MutableState<Boolean>, secsS: MutableState<Int>) {
    var s = 0
    while (busyS.value) { delay(1000); s++; secsS.value = s }
}
