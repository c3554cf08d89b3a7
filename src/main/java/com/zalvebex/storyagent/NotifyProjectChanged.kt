/*
 * Runs the project-changed callback on the main dispatcher, suspending until it returns.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyProjectChanged(onProjectChanged: () -> Unit) = withContext(Dispatchers.Main) { onProjectChanged() }
