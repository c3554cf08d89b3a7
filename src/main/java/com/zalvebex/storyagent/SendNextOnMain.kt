package com.zalvebex.storyagent

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 切回主线程发出下一条请求。
internal suspend fun sendNextOnMain(sendNext: Ref.ObjectRef<(String) -> Unit>, next: String) =
    withContext(Dispatchers.Main) { sendNext.element(next) }
