/*
 * Runs the delete request on the IO dispatcher and then updates the shared Compose state.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 撤回一条留言 */
suspend fun revokeMessage(
    m: CMsg,
    authToken: MutableState<String>,
    msgs: MutableState<List<CMsg>>,
    toast: MutableState<String>
) {
    val r = withContext(Dispatchers.IO) {
        requestTokenDel(m, authToken)
    }
    // Success needs ok to be true; msgs then drops every entry with that id, and a null reply
    // shows the default failure text.
    if (r?.optBoolean("ok") == true) {
        msgs.value = msgs.value.filter { it.id != m.id }
        toast.value = "已撤回"
    } else toast.value = r?.optString("error") ?: "撤回失败"
}
