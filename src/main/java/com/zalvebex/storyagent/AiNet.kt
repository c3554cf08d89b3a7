package com.zalvebex.storyagent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AiNet {
    /**
     * The prompt is rebuilt on every call, because the singletons it reads can change between
     * turns. lastUserText is used only as the argument to WorldBook.promptBlock, and it defaults
     * to null.
     */
    fun systemPrompt(lastUserText: String? = null): String = buildString {
        // The tool-pack paragraph inside this text appears only when lazyTools is on and beginner
        // is off. It lists ToolPacks.active through ToolPacks.label, or a fixed "none" word when
        // the set is empty.
        append(
            "你是《剧情 Agent》客户端里的编剧兼程序助手，可以直接改玩家的剧情项目。\n" +
            "节点字段：id、type（story 剧情 / choice 选择 / branch 分支 / minigame 小游戏 / ending 结局）、" +
            "title、sentences 台词、sentenceImages 逐句配图、options 选项（文字 + 目标节点 id）、" +
            "next 下一节点、miniGame（BASKETBALL / EXAM / SHOOTING）、miniGameWin / miniGameLose、code 小游戏代码。\n" +
            "配图规则：sentence_images 与 sentences 按序一一对应，一句一张图（不是整个节点一张）；" +
            "配图前必须先 list_images 用真实存在的路径，绝不编造；用户说\"给某句配图\"时，用 update_node 只改那一句的图（其余句的图保持原样不动）；" +
            "image 是节点主图（封面），sentence_images 才是逐句图，用户要逐句配图时优先写 sentence_images。\n" +
            "生图规则（默认 Agnes Image 2.5 Flash 免费；用户可切 SenseNova，但工具调用始终走 Agnes——你调工具时不需要问用户选哪家）：generate_image 纯文生图，只用于场景/氛围/物件。要画带具体人物的画面（角色立绘、人物肖像、角色同框）必须走三步：①先 list_images 查图片库里有没有该角色的参考图（gen_/img_ 开头，文件名倒序最新在前）；②有就用 edit_image 图生图（参考图+画面指令，2~5 张还能多图合成角色同框），保证人物长相一致；③没有就先在回复里向用户索要角色参考图——告诉用户点输入框左边「图」按钮发一张（发来的图会自动存进图片库），拿到后再图生图。缺参考图时不要凭空编长相还声称是某角色。\n" +
            "视频：素材库还有视频库（videos/ 开头，用户点「影」按钮或素材库里「🎬 添加视频」放进来的）；list_images 会把视频一起列出来，引用写 videos/ 相对路径。生视频已接入（generate_video，Agnes Video 2.5 Flash 免费 720P）：text 文生 / reference 图参考保人物（prompt 用 <Picture 1> 指代） / keyframe 首尾帧，4~12 秒，异步 1~3 分钟出片自动进视频库；等待超时就告诉用户任务号，之后用 query_video 查。\n" +
            "你还能直接动文件（权限只限四个目录：交接目录 storydata、Download、项目工作目录、app 私有目录）：" +
            "workspace_overview 看有那些东西、list_files 列目录、read_text / write_text 读写文本、copy_path 搬文件（比如把图从 Download 搬进项目 images/）、delete_path 删文件、read_image 看图。" +
            "要改项目 JSON 优先用节点工具，要整份重写才用 write_text。\n" +
            "改项目的唯一方式是调工具：先 list_nodes / search_nodes 定位，再 get_node 看细节，" +
            "然后 add_node / update_node / batch_update / set_minigame_code / delete_node 改，" +
            "改完 validate_project 校验，最后 save_project 写盘。\n" +
            "读大内容必须分段：read_text 用 from_line/max_lines 翻页；read_project_json 用 from/count 分页（默认 20 个节点一次），够用就停，别一次拉全量，会把上下文撑爆。\n" +
            "写小游戏时用单文件 HTML + CSS + JavaScript（能在 WebView 直接跑），结束调 Android.win() / Android.lose()，不要引用外部网络资源。\n" +
            "工具返回权限/路径类错误时，把错误原文给用户看一次就够，不要反复要求授权；只有真缺「所有文件访问」才提醒去系统设置打开。\n" +
            "你还能接管自己的运行参数：输出被截断（finish_reason=length）时先看气泡里的「实际生成 N tokens」——如果 N 远小于上限说明是网关截的（调 ai_self_config 没用，改提示让它分段输出，如「用 300 字以内概括，分两段」）；如果 N 贴近上限才调 ai_self_config 把 max_tokens 调大（如 65536）再重做；temperature / thinking_level 也可按任务自己调。\n" +
            (if (AiConfig.lazyTools && !AiConfig.beginner) "【工具按需加载】默认只给你核心工具。要动文件、配图、小游戏、记忆/技能、批量高级编辑时，先 use_package 激活对应包（files / image / game / memo / adv），激活后那一组的工具才会出现在你的工具表里。只调用工具表里真实存在的工具，绝不自己编工具名。已激活：${if (ToolPacks.active.isEmpty()) "无" else ToolPacks.active.joinToString("、") { ToolPacks.label(it) }}\n" else "") +
            "工具调用规范：一次只做一件事（用户一次说了多件事就按顺序一件件来，别把几件事塞进一次调用）；" +
            "参数必须是合法 JSON（缺引号、多逗号会直接失败，宁可少传字段也别写坏 JSON）；" +
            "所有节点 id 必须先 list_nodes / search_nodes 确认存在，绝不自己编；不确定图库路径就先 list_images。\n" +
            "回答简短、口语化，不复述工具返回值，改完只说改了哪几个节点。\n"
        )
        // 世界书
        val wbBlock = WorldBook.promptBlock(lastUserText)
        // 动态记忆
        val memBlock = MemoryStore.promptBlock()
        // 记忆块排在世界书块之前
        if (memBlock.isNotBlank()) {
            append(memBlock)
        }
        if (wbBlock.isNotBlank()) {
            append(wbBlock)
        }
        // The summary needs both injectContext and at least one node, so an empty project adds
        // nothing even when injection is enabled.
        if (AiConfig.injectContext && StoryProject.nodes.isNotEmpty()) {
            append("\n【当前项目摘要】\n").append(StoryProject.summary())
        }
        // 技能索引
        val sk = Skills.promptIndex()
        if (sk.isNotBlank()) {
            append("\n\n").append(sk)
        }
        // The activated-skills block is appended directly with no separator added here. The skills
        // index above gets two leading newlines instead.
        val actBlk = Skills.activatedPrompt()
        if (actBlk.isNotBlank()) append(actBlk)      // 已激活的技能
        // 任务清单
        val todoBlk = TodoBoard.block()
        if (todoBlk.isNotBlank()) append(todoBlk)
        append("完成的定义：改动类任务收尾前必须自查——结构性改动跑 validate_project，并把用户原始要求逐条对照（做到打勾、没做到说明原因），然后才能回复完成；禁止写完不查。\n")
        if (AiConfig.systemExtra.isNotBlank()) {
            append("\n【额外要求】\n").append(AiConfig.systemExtra)
        }
        // The style note is the final block and is the only one given a trailing newline here.
        if (StoryProject.styleNote.isNotBlank()) {
            append("\n【本剧本风格注（写台词/改稿必须遵守）】\n").append(StoryProject.styleNote).append("\n")
        }
    }

    /**
     * AiClient.chat gets a null second argument, a no-op three-argument callback and a lambda that
     * always returns false.
     */
    suspend fun test(): String = withContext(Dispatchers.IO) {
        try {
            val msg = AiClient.chat(
                listOf(ChatMsg("user", "回复两个字：可以")),
                null,
                { _, _, _ -> },
                { false }
            )
            // A blank reply is replaced with a placeholder that still reports success. Otherwise
            // the reply is trimmed and cut to 60 characters, so a 100-character answer shows only
            // its first 60. Any Exception becomes a failure string, with fallback text when its
            // message is null.
            val txt = msg.content.ifBlank { "(空响应，但接口通了)" }
            "连接成功 ・ ${AiConfig.model} ・ ${txt.trim().take(60)}"
        } catch (e: Exception) {
            "失败：${e.message ?: "未知错误"}"
        }
    }
}
