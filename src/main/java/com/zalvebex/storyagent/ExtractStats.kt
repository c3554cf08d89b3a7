/*
 * Passes the reply's raw content unchanged to MemoryStore.applyExtraction and returns the string
 * it gives back.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies the extraction reply to the memory store and returns its summary,
 * which is shown to the user when not blank. Runs on [Dispatchers.IO].
 */
internal suspend fun extractStats(msg: ChatMsg): String =
    withContext(Dispatchers.IO) {
        MemoryStore.applyExtraction(msg.content)
    }
