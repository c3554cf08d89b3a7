package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the server gate whether a chat with the configured model may run and
 * returns its answer (null = allowed). Runs on [Dispatchers.IO]: the gate is a network call.
 */
internal suspend fun denyGate(): String? = withContext(Dispatchers.IO) { ZalvebexServer.gate("chat", AiConfig.model) }
