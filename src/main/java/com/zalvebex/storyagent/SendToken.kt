/*
 * Reads the auth token's current value from Compose state and forwards it with t to
 * ZalvebexServer.tokenSend.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendToken(authTokenState: MutableState<String>, t: String): JSONObject? =
    ZalvebexServer.tokenSend(authTokenState.value, t)
