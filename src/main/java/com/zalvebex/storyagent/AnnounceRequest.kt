/*
 * Fetches the server announcement, returning nullable JSON.
 */
package com.zalvebex.storyagent

import org.json.JSONObject

class AnnounceRequest {
    suspend operator fun invoke(): JSONObject? = ZalvebexServer.announce()
}
