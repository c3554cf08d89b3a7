package com.zalvebex.storyagent

// 网关无回应时，在状态栏显示当前是第几次自动补发。
internal suspend fun showRetryStatus(myRt: ChatHub.Rt, attempt: Int) { myRt.status.value = "⚠ 网关没回应，自动补发第 ${attempt}/2 次…" }
