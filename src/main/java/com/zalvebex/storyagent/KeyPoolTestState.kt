/*
 * Immutable snapshot of a key-pool test run's counters, run and pause flags, and last error.
 */
package com.zalvebex.storyagent

data class KeyPoolTestState(
    val totalToTest: Int = 0,
    val tested: Int = 0,
    val available: Int = 0,
    val unavailable: Int = 0,
    val running: Boolean = false,
    val paused: Boolean = false,
    val lastError: String? = null
)
