/*
 * Runs McpClient.connectAndRefresh on the caller's dispatcher, then passes its result string to
 * mcpSheetApplyResult on the main thread.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mcpSheetConnectJob(
    log: MutableState<String>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    val r = McpClient.connectAndRefresh()
    withContext(Dispatchers.Main) { mcpSheetApplyResult(r, log, busy, tick) }
}
