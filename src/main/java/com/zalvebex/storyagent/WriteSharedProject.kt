package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 写出一份共享的项目副本。
internal suspend fun writeSharedProject(): String? = withContext(Dispatchers.IO) { ProjectIo.writeShared() }
