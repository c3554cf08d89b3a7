/*
 * Closes the tester's coroutine scope when Compose disposes the effect, which stops any running
 * test.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.DisposableEffectResult

/** Helper for cleanup via DisposableEffect. */
class KeyPoolDisposable(private val tester: KeyPoolTester) : DisposableEffectResult {
    override fun dispose() {
        tester.close()
    }
}
