/*
 * Entry activity. It stores the application context in appCtx for process-wide use, calls
 * ImageGen.loadPaid, initializes ZalvebexServer, then shows the StoryApp Compose UI.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    companion object {
        /** 进程级 app Context,onCreate 时写入。 */
        @Volatile var appCtx: Context? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        appCtx = applicationContext
        ImageGen.loadPaid()
        super.onCreate(savedInstanceState)
        ZalvebexServer.init(this)
        setContent { StoryApp() }
    }
}
