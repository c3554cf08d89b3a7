package com.zalvebex.storyagent

import org.json.JSONObject

/** 预设：分组 + 标题 + 说明 + 构建函数。 */
data class EffortPreset(
    val id: String,
    val group: String,
    val label: String,
    val hint: String,
    val build: (JSONObject) -> Unit,
)
