/*
 * Chains extractionMessage and extractStats, and routes any Exception from either one to
 * reportProcessingFailure.
 */
package com.zalvebex.storyagent

/**
 * Memory-extraction stage: asks the model for memory changes, applies them and
 * posts a 🧠 notice with the summary; any failure is reported to the memory store.
 */
internal suspend fun runMemoryExtraction(myRt: ChatHub.Rt, window: String) {
    try {
        val msg = extractionMessage(window)
        val stats = extractStats(msg)
        // A blank summary adds no bubble, so a run that changes nothing posts no notice.
        if (stats.isNotBlank()) myRt.ui.add(UiMsg("assistant", "🧠 记忆已更新：$stats"))
    } catch (e: Exception) {
        reportProcessingFailure(e)
    }
}
