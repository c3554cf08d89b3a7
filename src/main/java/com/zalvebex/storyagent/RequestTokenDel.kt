/*
 * Sends the current token and the message id to the server.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun requestTokenDel(m: CMsg, authToken: MutableState<String>): JSONObject? =
    ZalvebexServer.tokenDel(authToken.value, m.id)
