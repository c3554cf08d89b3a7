/*
 * Runs PublishStoryTask on the IO dispatcher, then puts its returned status string into the toast
 * state.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PublishStoryAction(
    private val storyName: String,
    private val authToken: MutableState<String>,
    private val toast: MutableState<String>,
) {
    suspend operator fun invoke() {
        val r = withContext(Dispatchers.IO) { PublishStoryTask(storyName, authToken)() }
        toast.value = r
    }
}
