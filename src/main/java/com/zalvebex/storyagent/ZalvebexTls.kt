/*
 * Opens an HttpURLConnection from a URL string. A malformed string throws MalformedURLException,
 * and a non-HTTP scheme fails the cast.
 */
package com.zalvebex.storyagent

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ZalvebexTls {
    @Throws(IOException::class)
    fun open(url: String): HttpURLConnection =
        URL(url).openConnection() as HttpURLConnection
}
