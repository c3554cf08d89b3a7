package com.zalvebex.storyagent

/** 新手引导一屏：标题 + 几行说明 */
data class Tutorial(val title: String, val lines: List<String>)
