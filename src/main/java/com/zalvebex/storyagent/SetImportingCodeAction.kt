/*
 * Click handler that copies the message's code into the importing-code state.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

class SetImportingCodeAction(
    private val msg: CMsg,
    private val importingCode: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        importingCode.value = msg.code
    }
}
