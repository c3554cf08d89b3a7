/*
 * Test result of a key; a run picks up only UNTESTED keys.
 */
package com.zalvebex.storyagent

// ── 可用状态 ─────────────────────────────────────────────────────
enum class KeyStatus {
    UNTESTED,    // 未测试
    AVAILABLE,   // 可用
    UNAVAILABLE; // 不可用
}
