/*
 * The few interface texts the AI settings dialog takes in two languages (SM), the language test
 * (SystemMessages.isEn) and the app's display language (LanguageManager, Chinese unless set).
 */
package com.zalvebex.storyagent

import android.content.Context

object LanguageManager {
    /** 界面语言代码，存在 app 设置里；没设过 = 中文 */
    fun getLang(ctx: Context): String =
        ctx.getSharedPreferences("story_agent_lang", Context.MODE_PRIVATE).getString("lang", "zh") ?: "zh"
}

object SystemMessages {
    fun isEn(lang: String): Boolean = lang.lowercase().startsWith("en")
}

object SM {
    /** 思考强度菜单的显示名，顺序对应 auto / off / minimal / low / medium / high */
    val EFFORT_OPTS = listOf("自动", "关闭", "极简", "低", "中", "高")

    fun aiSettingsTitle(en: Boolean) = if (en) "AI Settings" else "AI 设置"
    fun save(en: Boolean) = if (en) "Save" else "保存"
    fun cancel(en: Boolean) = if (en) "Cancel" else "取消"
    fun model(en: Boolean) = if (en) "Model" else "模型"
    fun thinkLabel(en: Boolean) = if (en) "Thinking effort" else "思考强度"
    fun streamTitle(en: Boolean) = if (en) "Streaming output" else "流式输出"
    fun showReasoning(en: Boolean) = if (en) "Show reasoning" else "显示思考过程"
    fun injectNovel(en: Boolean) = if (en) "Inject story context" else "注入剧情上下文"
    fun enableTools(en: Boolean) = if (en) "Enable tools" else "启用工具调用"
    fun sysPromptExtra(en: Boolean) = if (en) "Extra system prompt" else "额外系统提示"
}
