/*
 * App-wide home of the AI chat: the scope that outlives any one screen.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ChatHub {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
