package com.zalvebex.storyagent

/** Returns the memory extraction window for [transcript]. */
internal suspend fun extractionWindowCall(transcript: String) = MemoryStore.extractionWindow(transcript)
