/*
 * Turns one reasoning level into provider-specific fields on an outgoing JSON request body.
 * provider() guesses the vendor from substrings of the base URL and model name. apply() writes the
 * matching fields into the body and returns a readable summary. preview() runs apply on a
 * throwaway object only to get that summary for the UI, and AUTO never touches the body.
 */
package com.zalvebex.storyagent

import org.json.JSONObject

// 统一的「思考」档位适配：把 关闭/低/中/高 翻译成各家模型各自的思考参数。
// 模型认不认这个档位就标在那里，应用了什么参数也标在那里 —— 无聊的电脑，不在逻辑里猜。
object Thinking {

    const val AUTO = "auto"     // 自动 = 不发任何思考参数，交给模型/后端默认
    const val OFF = "off"
    const val LOW = "low"
    const val MEDIUM = "medium"
    const val HIGH = "high"

    // 档位 (key, 中文)
    val levels = listOf(
        AUTO to "自动", OFF to "关闭", LOW to "低", MEDIUM to "中", HIGH to "高"
    )

    // 由 baseUrl host + model 名识别「这个模型是哪家的」
    fun provider(baseUrl: String, model: String): String {
        val u = baseUrl.lowercase(); val m = model.lowercase()
        // Branch order settles overlaps: a URL containing deepseek wins even for a model named
        // qwen, and anything unmatched becomes openai.
        return when {
            u.contains("deepseek") -> "deepseek"
            u.contains("anthropic") || u.contains("claude") -> "anthropic"
            u.contains("dashscope") || u.contains("aliyun") || m.contains("qwen") -> "qwen"
            u.contains("bigmodel") || u.contains("zhipu") || m.contains("glm") -> "glm"
            u.contains("moonshot") || m.contains("kimi") -> "kimi"
            u.contains("x.ai") || m.contains("grok") -> "xai"
            u.contains("googleapis") || m.contains("gemini") -> "gemini"
            else -> "openai"   // OpenAI 直连 / 本地 / 未知 一律走标准协议
        }
    }

    /**
     * Any unknown key, openai included, gets the OpenAI-compatible label.
     */
    fun providerLabel(p: String) = when (p) {
        "deepseek" -> "DeepSeek"; "qwen" -> "通义千问"; "glm" -> "智谱 GLM"
        "kimi" -> "Kimi / Moonshot"; "xai" -> "xAI Grok"; "gemini" -> "Google Gemini"
        "anthropic" -> "Anthropic 协议"; else -> "OpenAI 兼容"
    }

    // 模型本身是否就带思考
    private fun modelSelfThinking(model: String): Boolean {
        // Consulted only for AUTO to choose the returned message; it never changes the body.
        val m = model.lowercase()
        return m.contains("reasoner") || m.contains("-r1") || m.contains("thinking") ||
                m.startsWith("o1") || m.startsWith("o3") || m.startsWith("o4")
    }

    // 把档位参数写进请求体 body；返回人读的说明（用于 UI 提示，让用户知道模型认的什么档、实际怎么应用的）。
    fun apply(body: JSONObject, level: String, baseUrl: String, model: String): String {
        if (level == AUTO) return if (modelSelfThinking(model)) "模型自带思考，不额外传参" else "普通模型，不发思考参数"
        val p = provider(baseUrl, model)
        // For OFF, openai, xai and gemini get nothing written, yet the same 关闭思考 text is still
        // returned.
        if (level == OFF) {
            // 只有认得关闭参数的几家才发，其余什么都不发
            when (p) {
                "anthropic", "glm", "deepseek" -> body.put("thinking", JSONObject().put("type", "disabled"))
                "kimi" -> body.put("chat_template_kwargs", JSONObject().put("thinking", false))
                "qwen" -> body.put("enable_thinking", false)
            }
            return "关闭思考"
        }
        val effort = level  // low/medium/high 直接作 reasoning_effort
        // Any level other than LOW or MEDIUM maps to 16384. For example, MEDIUM with a dashscope
        // URL yields enable_thinking=true and thinking_budget=8192.
        val budget = when (level) { LOW -> 2048; MEDIUM -> 8192; else -> 16384 }
        // Each matched branch returns early; glm and kimi only switch thinking on and use neither
        // effort nor budget.
        when (p) {
            "deepseek" -> { body.put("thinking", JSONObject().put("type", "enabled")); body.put("reasoning_effort", effort); return "thinking.type=enabled ・ reasoning_effort=$effort" }
            "qwen" -> { body.put("enable_thinking", true); body.put("thinking_budget", budget); return "enable_thinking=true ・ thinking_budget=$budget" }
            "glm" -> { body.put("thinking", JSONObject().put("type", "enabled")); return "thinking.type=enabled" }
            "kimi" -> { body.put("chat_template_kwargs", JSONObject().put("thinking", true)); return "chat_template_kwargs.thinking=true" }
            "anthropic" -> { body.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", budget)); return "thinking.budget_tokens=$budget" }
            "gemini" -> { body.put("reasoning_effort", effort); return "reasoning_effort=$effort" }
        }
        // Reached only by openai and xai, which get reasoning_effort alone.
        body.put("reasoning_effort", effort)
        return "reasoning_effort=$effort"
    }

    // 给 UI 显示用的一行预览：模型认作「X」→ 应用参数
    fun preview(level: String, baseUrl: String, model: String): String {
        // This body is thrown away; apply is called only for its description.
        val dummy = JSONObject()
        val desc = apply(dummy, level, baseUrl, model)
        val p = providerLabel(provider(baseUrl, model))
        return "当前模型认作「$p」→ $desc"
    }
}
