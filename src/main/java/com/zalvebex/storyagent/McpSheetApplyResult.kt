/*
 * Shows the result in log, clears busy, and increments tick so readers of it recompose.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

fun mcpSheetApplyResult(
    r: String,
    log: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    log.value = r
    busy.value = false
    tick.value = tick.value + 1
}
