/*
 * One key of the API-key pool as KeyPool stores it: the key, a note, on/off, its test status, use
 * and error counts, and the base URL it was added under (blank = any).
 */
package com.zalvebex.storyagent

data class ApiKeyInfo(
    val id: String,
    val key: String,
    val name: String = "",
    val isEnabled: Boolean = true,
    val status: KeyStatus = KeyStatus.UNTESTED,
    val usageCount: Long = 0,
    val lastUsed: Long = 0,
    val errorCount: Long = 0,
    val baseUrl: String = "",
) {
    /** The note, or the id's tail when there is none. */
    fun shortName(): String = name.ifBlank { "#" + id.takeLast(4) }

    /** The key with its middle hidden. */
    fun masked(): String = if (key.length <= 8) "****" else key.take(4) + "****" + key.takeLast(4)
}
