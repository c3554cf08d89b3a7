/*
 * Builds a two-message prompt and sends it in one call: a system instruction that fixes the JSON
 * reply schema and its rules, and the conversation window as the user message.
 */
package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the model which long-term memories to add, update, merge or link for the
 * given conversation [window]. Runs on [Dispatchers.IO].
 */
internal suspend fun extractionMessage(window: String): ChatMsg =
    withContext(Dispatchers.IO) {
        // The system text asks for JSON only, or an empty object when nothing is worth keeping;
        // the trailing arguments are null, a no-op callback and a lambda that always returns
        // false.
        AiClient.chat(listOf(
        ChatMsg("system", """
你是长期记忆管理器。分析对话，决定要不要更新长期记忆库。
只输出一个 JSON 对象，不要输出任何其他内容，格式：
{"new":[{"title":"短标题","content":"完整事实(120字内)","category":"偏好|事实|关系|任务|设定","importance":1,"folder":"","linkTo":"已有记忆标题或空"}],
"update":[{"matchTitle":"已有记忆的标题","content":"合并后的完整内容","importance":3}],
"merge":[{"keepTitle":"保留记忆的标题","dropTitle":"被合并删除的标题"}],
"links":[{"a":"记忆A标题","b":"记忆B标题","type":"关系","desc":"一句话"}],
"profile":"更新后的用户档案(用户是谁/在做什么/偏好，markdown 200字内)"}
规则：
- 只记长期有效的：用户偏好、项目约定、人物设定、重要决策、身份信息、纠错反馈
- 琐碎对话、临时问题、你自己的推理过程一律不记
- update 按已有记忆的 title 精确匹配，用于修正或补充
- merge 用于合并重复记忆（drop 的内容并进 keep）
- 没有任何值得记的就输出 {}
- importance：1=顺手记下 3=重要 5=核心设定
""".trimIndent()),
        ChatMsg("user", window),
        ),
        null,
        { _, _, _ -> },
        { false },
        )
    }
