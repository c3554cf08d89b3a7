package com.zalvebex.storyagent

/**
 * Asks the server gate whether a chat with the configured model may run and
 * returns its answer.
 */
internal suspend fun denyGate(): String? = ZalvebexServer.gate("chat", AiConfig.model)
