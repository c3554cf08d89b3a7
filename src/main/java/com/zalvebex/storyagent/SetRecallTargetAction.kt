/*
 * Click handler that stores the given message as the current recall target.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

class SetRecallTargetAction(
    private val msg: CMsg,
    private val recallTarget: MutableState<CMsg?>,
) : () -> Unit {
    override operator fun invoke() {
        recallTarget.value = msg
    }
}
