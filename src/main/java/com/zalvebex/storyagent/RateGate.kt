/*
 * Runs blocks at most two at a time, with every start at least 250 ms after the previous one.
 */
package com.zalvebex.storyagent

import java.util.concurrent.Semaphore

// 全局并发 + 节流：同时最多 2 个请求，每次请求起点间隔 ≥250ms（不按 URL 拆分）
object RateGate {
    private val sem = Semaphore(2, true)
    @Volatile private var lastStart = 0L
    fun <T> run(block: () -> T): T {
        sem.acquire()
        try {
            // If the last start was 100 ms ago, wait is 150; a negative wait skips the sleep.
            val wait = 250 - (System.currentTimeMillis() - lastStart)
            if (wait > 0) try { Thread.sleep(wait) } catch (_: InterruptedException) {}
            lastStart = System.currentTimeMillis()
            return block()
        } finally { sem.release() }
    }
}
