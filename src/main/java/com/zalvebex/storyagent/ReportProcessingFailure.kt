/*
 * Records a failed memory extraction off the main thread.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks the memory extraction as failed in [MemoryStore], using the exception
 * message when there is one. Runs on [Dispatchers.IO].
 */
internal suspend fun reportProcessingFailure(e: Exception) {
    withContext(Dispatchers.IO) {
        // An exception with a null message falls back to a fixed failure text.
        MemoryStore.failProcessing(e.message ?: "抽取失败")
    }
}
