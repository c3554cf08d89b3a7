/*
 * Fetches paid balance text, then sets qmsg on the main thread; fetch errors propagate uncaught.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取付费余额并在主线程回写 qmsg。*/
internal suspend fun loadPaidQuotaMessage(qmsg: MutableState<String>) {
    val m = ImageGen.paidQuota()
    withContext(Dispatchers.Main) { qmsg.value = m }
}
