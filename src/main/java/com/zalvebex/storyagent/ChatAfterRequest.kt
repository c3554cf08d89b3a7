/*
 * Calls chatAfter starting from id 0, returning nullable JSON.
 */
package com.zalvebex.storyagent

import org.json.JSONObject

class ChatAfterRequest {
    suspend operator fun invoke(): JSONObject? = ZalvebexServer.chatAfter(0L)
}
