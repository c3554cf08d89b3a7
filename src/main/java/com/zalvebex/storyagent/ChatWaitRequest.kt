/*
 * Calls chatWait with the current maxId value and 20, returning nullable JSON.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ChatWaitRequest(
    private val maxId: MutableState<Long>,
) {
    suspend operator fun invoke(): JSONObject? = ZalvebexServer.chatWait(
        maxId.value, 20
    )
}
