/*
 * Holds one OkHttp-backed Ktor client, created lazily on first use with HttpTimeout installed.
 */
package com.zalvebex.storyagent

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

object SharedHttp {
    val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(HttpTimeout)
        }
    }
}
