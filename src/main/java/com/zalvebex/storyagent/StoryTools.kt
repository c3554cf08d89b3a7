/*
 * Runs a named tool call with its argument string through McpClient on the IO dispatcher.
 * execute runs the built-in tools on the story, files, memory, world book and skills, and sends
 * mcp_ tools to executeSuspend.
 */
package com.zalvebex.storyagent

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** AI 可调用的工具：读写 StoryProject（同 [StoryProject] 数据）。 */
object StoryTools {
    // Agent 内部工具执行路由：mcp_ 开头的交给 McpClient.callByToolName（第三方 MCP）。
    suspend fun executeSuspend(name: String, args: String): String =
        withContext(Dispatchers.IO) { McpClient.callByToolName(name, args) }

    private fun tool(name: String, desc: String, props: JSONObject, required: List<String>): JSONObject {
        val params = JSONObject().put("type", "object").put("properties", props)
        if (required.isNotEmpty()) params.put("required", JSONArray(required))
        val fn = JSONObject().put("name", name).put("description", desc).put("parameters", params)
        return JSONObject().put("type", "function").put("function", fn)
    }

    private fun s(desc: String) = JSONObject().put("type", "string").put("description", desc)

    private fun num(desc: String) = JSONObject().put("type", "number").put("description", desc)

    /** [loadAll]=false 时只发核心工具（其余靠 use_package 按需启用）。 */
    fun specs(loadAll: Boolean = false): JSONArray {
        val arr = JSONArray()

        arr.put(
            tool(
                "list_nodes",
                "",
                JSONObject(),
                emptyList()
            )
        )

        arr.put(
            tool(
                "get_node",
                "",
                JSONObject().put("", s("")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "add_node",
                "",
                JSONObject()
                    .put("", s(""))
                    .put("title", s(""))
                    .put("type", s("story | choice | branch | minigame | ending")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "update_node",
                "修改节点字段（只传要改的）",
                JSONObject()
                    .put("", s(""))
                    .put("title", s(""))
                    .put("type", s("story | choice | branch | minigame | ending"))
                    .put("image", s("主图路径，如 images/misc/xxx.png 或空"))
                    .put(
                        "sentences",
                        JSONObject().put("type", "array").put("description", "")
                            .put("items", s(""))
                    )
                    .put(
                        "sentence_images",
                        JSONObject().put("type", "array")
                            .put(
                                "description",
                                "逐句配图：与 sentences 按序一一对应，第 i 个元素就是第 i 句台词的图（先 list_images 拿真实路径，一句一张，不要全节点共用一张；没图的位置用空字符串）"
                            )
                            .put("items", s(""))
                    )
                    .put(
                        "options",
                        JSONObject().put("type", "array").put("description", "")
                            .put(
                                "items",
                                JSONObject().put("type", "object")
                                    .put("properties", JSONObject().put("text", s("")).put("target", s("")))
                            )
                    )
                    .put("next", s(""))
                    .put("ending_title", s("结局名，type=ending 时用"))
                    .put("mini_game", s("BASKETBALL | EXAM | SHOOTING"))
                    .put("mini_game_win", s(""))
                    .put("mini_game_lose", s(""))
                    .put("", num(""))
                    .put("", num("")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "set_minigame_code",
                "",
                JSONObject()
                    .put("", s(""))
                    .put("code", s("")),
                listOf("", "code")
            )
        )

        arr.put(
            tool(
                "delete_node",
                "",
                JSONObject().put("", s("")),
                listOf("")
            )
        )

        arr.put(tool("workspace_overview", "看一眼项目相关目录里都有什么（交接目录 / 私有目录 / Download）", JSONObject(), emptyList()))
        arr.put(
            tool(
                "list_files",
                "列目录（只能动交接目录、Download、项目目录、app 私有目录）",
                JSONObject().put("path", s("")),
                listOf("path")
            )
        )
        arr.put(
            tool(
                "read_text",
                "读文本文件的某一段（大文件别一次读完，用 fromLine/maxLines 分段翻页）",
                JSONObject()
                    .put("path", s(""))
                    .put("from_line", num("起始行，从 1 开始，默认 1"))
                    .put("max_lines", num("本段最多读多少行，默认 200")),
                listOf("path")
            )
        )
        arr.put(
            tool(
                "write_text",
                "写文本文件（自动建目录，覆盖），用于生成 JSON / 小游戏文件",
                JSONObject().put("path", s("")).put("content", s("")),
                listOf("path", "content")
            )
        )
        arr.put(tool("delete_path", "", JSONObject().put("path", s("")), listOf("path")))
        arr.put(
            tool(
                "copy_path",
                "复制文件（比如把图从 Download 搬进项目 images/）",
                JSONObject().put("src", s("")).put("dst", s("")),
                listOf("src", "dst")
            )
        )
        arr.put(tool("file_info", "看文件大小 / 修改时间", JSONObject().put("path", s("")), listOf("path")))
        arr.put(
            tool(
                "read_image",
                "看图：把图片读进你的视野（下一轮就能看到内容）",
                JSONObject().put("path", s("")),
                listOf("path")
            )
        )

        arr.put(tool(
            "generate_image",
            "AI 生图（Agnes Image 2.5 Flash 免费）：纯文生图，用于场景/氛围/物件。size 传档位 1K/2K/3K/4K（默认 2K），ratio 可传 1:1/16:9/9:16/2:3/3:2/4:3/3:4/21:9。涉及具体人物（角色立绘/肖像/同框）别直接用——先 list_images 找人物参考图，有就改用 edit_image 图生图保长相一致；没有就先向用户索要参考图。prompt 写中文画面描述（主体+动作+环境+光线+风格）",
            JSONObject().put("prompt", s("")).put("size", s("")).put("ratio", s("")),
            listOf("prompt"))) 

        arr.put(tool(
            "edit_image",
            "AI 图生图/改图/多图合成（Agnes 免费）：1 张图=按指令改图；2~5 张=多图合成（可把多个角色/多张参考图合成一张，用于角色同框）。涉及人物保持长相一致就靠它。image 传图片库文件（images/xxx.png）或公网 URL，多图用数组或在 images 参数里逗号分隔。size/ratio 同 generate_image",
            JSONObject().put("image", s("参考图：images/xxx.png 或 URL；多张用逗号分隔")).put("images", JSONObject().put("type", "array").put("description", "参考图数组（多图合成用，最多 5 张）")).put("prompt", s("编辑/合成指令：改什么 + 新风格 + 要保留什么")).put("size", s("")).put("ratio", s("")),
            listOf("image", "prompt"))) 

        arr.put(tool(
            "generate_video",
            "AI 生视频（Agnes Video 2.5 Flash，免费）：异步生成，约 1~3 分钟出片，完成后自动下载进视频库返回 videos/xxx.mp4。三种 mode：text 文生视频 / reference 图片参考（images 最多 5 张，prompt 里用 <Picture 1> 指代第 1 张，保人物长相） / keyframe 首尾帧控制（first_frame+last_frame）。时长 seconds 4~12（默认 5），画幅 16:9(默认)/9:16/1:1/4:3/3:4/21:9，只支持 720P。一轮只生成 1 个视频，别一次排多个",
            JSONObject().put("prompt", s("视频内容描述：主体+动作+环境+运镜+风格")).put("mode", s("text(默认) / reference(要人物参考图) / keyframe(首尾帧)")).put("images", JSONObject().put("type", "array").put("description", "")).put("first_frame", s("")).put("last_frame", s("")).put("seconds", s("")).put("aspect_ratio", s("")),
            listOf("prompt"))) 

        arr.put(tool(
            "query_video",
            "按任务号查生视频任务状态（generate_video 等待超时、服务端还在跑时用）；完成后会自动下载进视频库",
            JSONObject().put("video_id", s("")),
            listOf("video_id"))) 

        arr.put(
            tool(
                "search_nodes",
                "",
                JSONObject().put("keyword", s("")),
                listOf("keyword")
            )
        )

        arr.put(
            tool(
                "batch_update",
                "一次改多个节点（JSON 数组，每项含 id 和要改的字段）",
                JSONObject().put("items", JSONObject().put("type", "array").put("description", "").put("items", JSONObject().put("type", "object"))),
                listOf("items")
            )
        )

        arr.put(tool("list_images", "列出素材库（图片 images/ + 视频 videos/，相对路径）：配图前先看一眼、找人物参考图也用它；文件名时间戳倒序=最新在前，用户刚发的参考图就是最前面那张 img_", JSONObject(), emptyList()))

        arr.put(tool("validate_project", "", JSONObject(), emptyList()))

        arr.put(tool("save_project", "把当前项目写入本地 JSON 并同步到与游戏约定的目录（写盘）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "remember_fact",
                "长期记住一件事并可链入记忆图谱（用户说「记住…」，或你判断以后还要用的设定/偏好/重要决策时调用）",
                JSONObject()
                    .put("content", s("要记住的事实，完整一句话"))
                    .put("title", s(""))
                    .put("category", s("偏好 | 事实 | 关系 | 任务，默认事实"))
                    .put("importance", num("重要度 1-5，默认 3"))
                    .put("folder", s("分类目录，如 白子线/设定；同目录自动连成图谱"))
                    .put("link_to", num("")),
                listOf("content")
            )
        )

        arr.put(
            tool(
                "save_skill",
                "",
                JSONObject()
                    .put("name", s("技能名，英文或中文都行"))
                    .put("description", s("一句话说明这技能干什么"))
                    .put("content", s("技能正文，直接当指令用的完整内容")),
                listOf("name", "content")
            )
        )
        arr.put(tool("list_skills", "列出全部技能（内置+文件）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "save_skill",
                "",
                JSONObject()
                    .put("name", s(""))
                    .put("description", s("一句话说明这技能干什么"))
                    .put("content", s("技能正文，直接当指令用的完整内容")),
                listOf("name", "content")
            )
        )
        arr.put(tool("list_skills", "列出全部技能（内置+文件）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "save_skill",
                "",
                JSONObject()
                    .put("name", s(""))
                    .put("description", s("一句话说明这技能干什么"))
                    .put("content", s("技能正文，直接当指令用的完整内容")),
                listOf("name", "content")
            )
        )
        arr.put(tool("list_skills", "列出全部技能（内置+文件）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "save_skill",
                "",
                JSONObject()
                    .put("name", s(""))
                    .put("description", s("一句话说明这技能干什么"))
                    .put("content", s("技能正文，直接当指令用的完整内容")),
                listOf("name", "content")
            )
        )
        arr.put(tool("list_skills", "列出全部技能（内置+文件）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "read_project_json",
                "按节点分段读项目 JSON（从 from 指定的序号开始读 count 个节点，节点多时必须分段读，否则会撑爆上下文）",
                JSONObject()
                    .put("from", num("从第几个节点开始（0 起），默认 0"))
                    .put("count", num("读几个节点，默认 20")),
                emptyList()
            )
        )

        arr.put(
            tool(
                "replace_project",
                "用一整份 JSON 覆盖当前项目（格式：{\"nodes\":[...]}）",
                JSONObject().put("json", s("")),
                listOf("json")
            )
        )

        arr.put(
            tool(
                "ai_self_config",
                "AI 接管自己的运行参数：输出被截断时调大 max_tokens 重做；temperature / thinking_level 按任务自调",
                JSONObject()
                    .put("max_tokens", num("单次请求的最大输出 tokens（＝这一次回复最多生成多少，跟上下文窗口无关）；输出被截断时调大，如 32768"))
                    .put("temperature", num("温度 0~2，改写台词建议 0.7，头脑风暴可 1.0"))
                    .put("thinking_level", s("思考强度：auto | off | low | medium | high")),
                emptyList()
            )
        )

        arr.put(
            tool(
                "duplicate_node",
                "",
                JSONObject()
                    .put("from_id", s(""))
                    .put("new_id", s(""))
                    .put("new_title", s("新标题，可空")),
                listOf("from_id", "new_id")
            )
        )

        arr.put(
            tool(
                "rename_node_id",
                "改节点 id，并自动把指向它的连线（选项 / next / 小游戏跳转）全部跟着改",
                JSONObject().put("old_id", s("")).put("new_id", s("")),
                listOf("old_id", "new_id")
            )
        )

        arr.put(
            tool(
                "replace_text",
                "批量替换台词里的词（统一称呼、改人名、改语气时用）",
                JSONObject()
                    .put("find", s("要被替换的文字"))
                    .put("replace", s("替换成（空=删掉）"))
                    .put("in_titles", JSONObject().put("type", "boolean").put("description", "是否连标题一起换，默认 false")),
                listOf("find", "replace")
            )
        )

        arr.put(
            tool(
                "set_sentence_image",
                "只给某一句台词配图（不用重发整个配图数组，省 token）",
                JSONObject()
                    .put("", s(""))
                    .put("index", num(""))
                    .put("path", s("")),
                listOf("", "index", "path")
            )
        )

        arr.put(
            tool(
                "auto_layout",
                "一键重排画布坐标（节点多了乱成一团时用）",
                JSONObject(),
                emptyList()
            )
        )

        arr.put(
            tool(
                "export_zip",
                "把当前项目导出成 ZIP 剧情包（图片 + JSON 一起）到 Download，方便发给别人",
                JSONObject().put("name", s("文件名，不含后缀，可空")),
                emptyList()
            )
        )

        arr.put(
            tool(
                "story_health",
                "剧情体检：从起点算可达性，列出到不了的节点、没出口的死路、走不到结局的线",
                JSONObject(),
                emptyList()
            )
        )

        arr.put(tool("undo_last", "撤销上一次改动（最多能退 5 步）", JSONObject(), emptyList()))

        arr.put(
            tool(
                "wb_add",
                "往世界书里加一条设定卡：只有聊到这些关键词时才注入，平时不占上下文",
                JSONObject()
                    .put("keys", s("关键词，多个用顿号或逗号分隔，如：白子、小白"))
                    .put("content", s("设定内容，如：白子说话带口头禅“啧”，讨厌被叫全名")),
                listOf("keys", "content")
            )
        )
        arr.put(tool("wb_list", "列出世界书里的设定卡", JSONObject(), emptyList()))
        arr.put(
            tool(
                "wb_remove",
                "删掉世界书里的一条设定卡（按关键词定位）",
                JSONObject().put("keyword", s("要删的那条的任意一个关键词")),
                listOf("keyword")
            )
        )
        arr.put(
            tool(
                "wb_edit",
                "改世界书里的一条设定卡（按关键词定位，整条覆盖）",
                JSONObject()
                    .put("keyword", s("要改的那条的任意一个关键词"))
                    .put("keys", s(""))
                    .put("content", s("")),
                listOf("keyword", "keys", "content")
            )
        )

        arr.put(
            tool(
                "web_search",
                "联网搜索真实资料（地名/职业/年代/习俗/背景知识/名词解释），写进剧情前先查证；也能回答用户的事实性问题。约束：一次任务最多搜 3 次，结果一直不相关就停手——按已有记忆或合理虚构继续写，别反复换词死磕",
                JSONObject().put("query", s("搜索关键词，中文或英文都可以")).put("", s("")),
                listOf("query")
            )
        )

        arr.put(
            tool(
                "load_skill",
                "临时查看某技能的全文（只看不注入上下文；要按它干活用 activate_skill）",
                JSONObject().put("", s("")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "activate_skill",
                "激活技能：把该技能全文注入上下文，之后严格按它的规范干活。技能默认只有目录，接到匹配的活先激活；可同时激活多个，用完调 deactivate_skill 放回省上下文",
                JSONObject().put("", s("")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "deactivate_skill",
                "放回技能：把已激活技能的全文从上下文移除（只留目录）。这段活干完或换任务了，把不用的技能都放回",
                JSONObject().put("", s("")),
                listOf("")
            )
        )

        arr.put(
            tool(
                "set_todo",
                "维护任务计划清单（复述机制，防长任务跑偏）：多步任务开始前先列计划；每完成一步更新一次（已完成行首标 [x]）。空串清除。",
                JSONObject().put("items", s("")),
                listOf("items")
            )
        )

        arr.put(
            tool(
                "use_package",
                "启用一组工具（默认只常驻核心工具；要以列出的为准）。pack=files 文件/ image 配图 / game 小游戏 / memo 记忆技能 / adv 高级编辑 / all 全部",
                JSONObject().put("pack", s("files | image | game | memo | adv | all")),
                listOf("pack")
            )
        )

        // 按需加载：只暴露 ToolPacks.visible 放行的工具
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val nm = o.optJSONObject("function")?.optString("name").orEmpty()
            if (com.zalvebex.storyagent.ToolPacks.visible(nm, loadAll)) {
                out.put(o)
            }
        }

        // 接入 MCP 服务端工具（放到末尾）：名字带 server 前缀，当普通工具给 AI 用
        val mServers = McpClient.listServers()
        if (mServers.isNotEmpty()) {
            for (t in McpClient.cachedTools()) {
                val sName = mServers.getOrNull(t.serverIdx)?.name ?: continue
                val fn = JSONObject().put("name", McpClient.toolId(sName, t.name))
                    .put("description", t.desc).put("parameters", t.schema)
                out.put(JSONObject().put("type", "function").put("function", fn))
            }
        }
        return out
    }

    /** 带手机 UA 的简单 GET；没有响应流时返回空串 */
    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        return try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
    }

    private fun stripHtml(s: String): String {
        var t = s.replace(Regex(""), "")
        t = t.replace("", "&").replace("", "<").replace("", ">")
            .replace("", "'").replace("&#39;", "'").replace("", " ")
        return t.replace(Regex(""), " ").trim()
    }

    private fun resolveDdg(href: String): String {
        return try {
            when {
                href.contains("") -> URLDecoder.decode(href.substringAfter("").substringBefore("&"), "UTF-8")
                href.startsWith("//") -> "https:$href"
                else -> href
            }
        } catch (e: Exception) { href }
    }

    /** 联网搜索：Bing RSS 优先 → 必应页解析 → 百度兜底。 */
    private fun webSearch(query: String, n: Int): String {
        val q = URLEncoder.encode(query, "UTF-8")
        // 1) 必应 RSS：直接吐标准 XML，最稳
        try {
            val xml = httpGet("https://cn.bing.com/search?q=$q&format=rss")
            val itemRe = Regex("<item>\\s*<title>(.*?)</title>\\s*<link>(.*?)</link>\\s*<description>(.*?)</description>", RegexOption.DOT_MATCHES_ALL)
            val out = mutableListOf<String>()
            for (m in itemRe.findAll(xml)) {
                if (out.size >= n) break
                val t = stripHtml(m.groupValues[1]); if (t.isBlank()) continue
                out.add("${out.size + 1}. $t\n${stripHtml(m.groupValues[2])}\n${stripHtml(m.groupValues[3]).take(220)}")
            }
            if (out.isNotEmpty()) return out.joinToString("\n\n")
        } catch (_: Exception) {}
        // 2) 必应网页版解析
        try {
            val html = httpGet("https://cn.bing.com/search?q=$q")
            val r = parseBingo(html, n)
            if (r != null) return r
        } catch (_: Exception) {}
        // 3) 百度兜底（摘要难拿，先出标题，将就用）
        try {
            val html = httpGet("" + q)
            val titleRe = Regex("<h3 class=\"t[^\"]*\"[^>]*>(.*?)</h3>", RegexOption.DOT_MATCHES_ALL)
            val out = mutableListOf<String>()
            for (m in titleRe.findAll(html)) {
                if (out.size >= n) break
                val t = stripHtml(m.groupValues[1]); if (t.isBlank()) continue
                out.add("${out.size + 1}. $t")
            }
            if (out.isNotEmpty()) return out.joinToString("\n\n") + "\n（百度源只取到标题）"
        } catch (_: Exception) {}
        return "搜索失败：必应RSS/必应HTML/百度都没拿到结果。query=$query"
    }

    /** 从必应返回的 HTML 里抠 li.b_algo（标题 + 链接 + 摘要）；抠不到结构返回 null。 */
    private fun parseBingo(html: String, n: Int): String? {
        val itemRe = Regex("<li class=\"b_algo\".*?</li>", RegexOption.DOT_MATCHES_ALL)
        val out = mutableListOf<String>()
        for (m in itemRe.findAll(html)) {
            if (out.size >= n) break
            val item = m.value
            val hm = Regex("href=\"(http[^\"]+)\"").find(item) ?: continue
            val href = hm.groupValues[1]
            val tm = Regex("", RegexOption.DOT_MATCHES_ALL).find(item) ?: continue
            val title = stripHtml(tm.groupValues[1])
            val snip = Regex("", RegexOption.DOT_MATCHES_ALL).find(item)?.groupValues?.get(1)?.let { stripHtml(it) } ?: ""
            out.add("${out.size + 1}. $title\n$href\n${snip.take(220)}")
        }
        return if (out.isNotEmpty()) out.joinToString("\n\n") else null
    }

    // 这些会动项目数据的工具，照例入撤销栈；只读的不用
    private val UNDO_WRITERS = setOf(
        "add_node", "update_node", "delete_node", "batch_update",
        "set_minigame_code", "replace_project", "set_sentence_image",
        "rename_node_id", "replace_text", "duplicate_node", "auto_layout"
    )

    /** 喂给 AI 的工具结果上限。 */
    const val MAX_RESULT_CHARS = 6000
    private fun cap(s: String): String =
        if (s.length <= MAX_RESULT_CHARS) s
        else s.take(MAX_RESULT_CHARS) + "\n…（结果过长已截断，共 ${s.length} 字符；大文件请用分段参数读）"

    fun execute(name: String, args: String): String {
        if (name.startsWith("mcp_")) {
            return try { runBlocking(Dispatchers.IO) { executeSuspend(name, args) } }
            catch (e: Exception) { (e.message ?: "").take(200) }
        }
        if (name in UNDO_WRITERS) try { UndoStack.push(StoryProject.projectJson()) } catch (_: Exception) {}
        // 调了哪组包里的工具，那组自动激活
        ToolPacks.packOf(name)?.let { p -> if (p !in ToolPacks.active) ToolPacks.activate(p) }
        val a = try {
            if (args.trim().isEmpty()) JSONObject() else JSONObject(args)
        } catch (e: Exception) {
            return e.message ?: ""
        }
        return try {
            val r = when (name) {
                "list_nodes" -> listNodes()
                "get_node" -> {
                    val n = StoryProject.nodes[a.optString("")]
                    n?.let { StoryProject.toJson(it).toString() } ?: ""
                }
                "add_node" -> addNode(a)
                "update_node" -> updateNode(a)
                "set_minigame_code" -> setCode(a)
                "delete_node" -> {
                    val id = a.optString("")
                    if (StoryProject.nodes.remove(id) != null) id else ""
                }
                "search_nodes" -> {
                    val kw = a.optString("keyword")
                    if (kw.isBlank()) "" else {
                        val hits = StoryProject.nodes.values.filter { n ->
                            n.id.contains(kw, true) || n.title.contains(kw, true) ||
                                n.sentences.any { it.contains(kw, true) } ||
                                n.options.any { it.text.contains(kw, true) }
                        }
                        if (hits.isEmpty()) "没搜到这个关键词"
                        else "${hits.size}" + hits.take(20).joinToString("") { n ->
                            val f = n.sentences.firstOrNull { it.contains(kw, true) }
                            "${n.id}(${n.title})" + (if (f == null) "" else f.take(30))
                        }
                    }
                }
                "replace_project" -> {
                    val json = a.optString("json")
                    if (StoryProject.loadJsonText(json)) "已覆盖项目，当前 ${StoryProject.nodes.size}" else "JSON 无效（需要 nodes 数组）"
                }
                "batch_update" -> {
                    val items = a.optJSONArray("items")
                    if (items == null || items.length() == 0) "" else {
                        var ok = 0
                        val fails = ArrayList<String>()
                        for (i in 0 until items.length()) {
                            val one = items.optJSONObject(i) ?: continue
                            val r2 = updateNode(one)                    // 复用单个改，部分成功不致全盘崩
                            if (r2.startsWith("")) ok++ else fails.add(r2)
                        }
                        "批量完成：成功 $ok / ${items.length()}" + if (fails.isEmpty()) "" else "" + fails.joinToString("")
                    }
                }
                "list_images" -> {
                    val imgs = Images.listShared().sortedDescending() // 时间戳倒序：最新在前
                    val vids = Videos.listShared()
                    if (imgs.isEmpty() && vids.isEmpty()) "" else buildString {
                        if (imgs.isNotEmpty()) append("${imgs.size} 张（最新在前）：" + imgs.take(120).joinToString(""))
                        if (vids.isNotEmpty()) { if (imgs.isNotEmpty()) append(""); append("${vids.size}" + vids.take(60).joinToString("")) }
                    }
                }
                "validate_project" -> {
                    val probs = StoryProject.validate()
                    if (probs.isEmpty()) "校验通过：无悬空路由" else "${probs.size}" + probs.joinToString("")
                }
                "generate_image" -> ImageGen.agnesGenerate(a.optString("prompt"), a.optString("size"), a.optString("ratio"))
                "generate_video" -> {
                    val mode = a.optString("mode", "text")
                    val prompt = a.optString("prompt")
                    val sec = a.optString("seconds"); val ar = a.optString("aspect_ratio")
                    when (mode) {
                        "reference" -> {
                            val imgs = mutableListOf<String>()
                            a.optJSONArray("images")?.let { arr -> for (i in 0 until arr.length()) imgs.add(arr.optString(i)) }
                            a.optString("image").split(",").map { it.trim() }.filter { it.isNotBlank() }.forEach { imgs.add(it) }
                            val refs = imgs.distinct()
                            if (refs.isEmpty()) "reference 模式要参考图：让用户点输入框左边「图」按钮发角色参考图（会自动进图片库），再用 images 参数传 images/xxx.png；别凭空编人物长相。" else AgnesVideo.reference(prompt, refs, sec, ar)
                        }
                        "keyframe" -> {
                            val f = a.optString("first_frame"); val l = a.optString("last_frame")
                            if (f.isBlank() && l.isBlank()) "keyframe 模式至少要一张首帧或尾帧图：让用户发图后传 first_frame / last_frame（images/xxx.png）" else AgnesVideo.keyframe(prompt, f, l, sec)
                        }
                        else -> AgnesVideo.text(prompt, sec, ar)
                    }
                }
                "edit_image" -> {
                    val imgs = mutableListOf<String>()
                    a.optJSONArray("images")?.let { arr -> for (i in 0 until arr.length()) imgs.add(arr.optString(i)) }
                    a.optString("image").split(",").map { it.trim() }.filter { it.isNotBlank() }.forEach { imgs.add(it) }
                    val distinct = imgs.distinct()
                    ImageGen.agnesEdit(distinct, a.optString("prompt"), a.optString("size"), a.optString("ratio"))
                }
                "query_video" -> AgnesVideo.query(a.optString("video_id"))
                "use_package" -> {
                    val gained = ToolPacks.activate(a.optString("pack"))
                    if (gained.isEmpty()) "这一组已经启用（或名字写错了）。pack 取值：files / image / game / memo / adv / all"
                    else "已启用，本轮起可用：" + gained.joinToString("")
                }
                "undo_last" -> {
                    val json = UndoStack.pop() ?: return "没有可撤销的改动了"
                    if (StoryProject.loadJsonText(json)) "已撤销上一次改动（还剩 ${UndoStack.size()}" else "快照解析失败，没动项目"
                }
                "wb_add" -> {
                    val app = ProjectIo.APP
                    WorldBook.add(app, a.optString("keys"), a.optString("content"))
                }
                "wb_list" -> {
                    val l = WorldBook.list(ProjectIo.APP)
                    if (l.isEmpty()) "世界书是空的" else l.joinToString("") { "${it.keys.joinToString("/")}${it.content.take(60)}" }
                }
                "wb_remove" -> {
                    val app = ProjectIo.APP
                    WorldBook.remove(app, a.optString("keyword"))
                }
                "wb_edit" -> {
                    val kw = a.optString("keyword")
                    val cur = WorldBook.list(ProjectIo.APP).toMutableList()
                    val i = cur.indexOfFirst { e -> e.keys.any { it == kw } }
                    if (i < 0) "世界书里没有关键词「$kw" else {
                        val nk = WorldBook.parseKeys(a.optString("keys"))
                        val nc = a.optString("content")
                        if (nk.isEmpty() || nc.isBlank()) "" else {
                            cur[i] = WorldBook.Entry(nk, nc.trim())
                            WorldBook.replaceAll(ProjectIo.APP, cur)
                            kw
                        }
                    }
                }
                "remember_fact" -> MemoryStore.add(a.optString("content"), a.optString("category", ""), a.optInt("importance", 3), a.optString("title"), a.optString("folder"), "user_say", a.optLong("link_to", 0))
                "web_search" -> {
                    val qs = a.optString("query")
                    if (qs.isBlank()) "" else {
                        val nraw = a.optString("").toIntOrNull() ?: 5
                        webSearch(qs, nraw.coerceIn(1, 8))
                    }
                }
                "save_skill" -> Skills.save(a.optString("name"), a.optString("description"), a.optString("content"))
                "read_project_json" -> {
                    val all = StoryProject.nodes.values.toList()
                    val from = a.optInt("from", 0).coerceIn(0, all.size)
                    val cnt = a.optInt("count", 20).coerceIn(1, 100)
                    val part = all.subList(from, minOf(from + cnt, all.size))
                    org.json.JSONObject().apply {
                        put("format", "zalvebex-story-v1")
                        put("total", all.size); put("from", from); put("next_from", from + part.size)
                        put("nodes", JSONArray().apply { part.forEach { put(StoryProject.toJson(it)) } })
                    }.toString(2)
                }
                "load_skill" -> {
                    val id = a.optString("")
                    Skills.all().firstOrNull { it.id == id }?.let { "${it.name}${it.desc}\n${it.prompt}" } ?: "没有这个技能：$id"
                }
                "activate_skill" -> Skills.activate(a.optString(""))
                "deactivate_skill" -> Skills.deactivate(a.optString(""))
                "set_todo" -> {
                    val items = a.optString("items")
                    TodoBoard.set(items)
                    if (items.isBlank()) "" else "计划已更新（会复述进后续上下文）：\n" + TodoBoard.block()
                }
                "list_skills" -> Skills.all().joinToString("") { (if (it.id in Skills.activated) "" else "") + it.name + "" + it.desc }
                "read_image" -> { val p = a.optString("path"); val d = VisionQueue.dataUrlOf(p); if (d == null) "读不到这张图（路径不对或不是图片）：$p" else { VisionQueue.push(d); "图片已放你视野里，下一轮就能看到它的内容" } }
                "list_files" -> FileTools.list(a.optString("path", "/storage/emulated/0/Download/storydata"))
                "read_text" -> FileTools.read(a.optString("path"), a.optInt("from_line", 1), a.optInt("max_lines", 200))
                "write_text" -> FileTools.write(a.optString("path"), a.optString("content"))
                "delete_path" -> FileTools.delete(a.optString("path"))
                "copy_path" -> FileTools.copy(a.optString("src"), a.optString("dst"))
                "file_info" -> FileTools.info(a.optString("path"))
                "save_project" -> ProjectIo.writeShared() ?: ProjectIo.projectFile().absolutePath
                "workspace_overview" -> FileTools.overview()
                "ai_self_config" -> {
                    val sbx = StringBuilder()
                    val mt = a.optInt("max_tokens", 0)
                    if (mt > 0) { AiConfig.maxTokens = mt.coerceAtMost(131072); sbx.append("${AiConfig.maxTokens}") }
                    if (a.has("temperature")) { val t = a.optDouble("temperature", 0.7).toFloat(); if (t in 0f..2f) { AiConfig.temperature = t; sbx.append("$t") } }
                    a.optString("thinking_level", "").let { tl -> if (tl in setOf("auto", "off", "low", "medium", "high")) { AiConfig.thinkingLevel = tl; sbx.append(tl) } }
                    ProjectIo.APP?.let { AiConfig.save(it) }
                    if (sbx.isEmpty()) "没改任何参数（可用字段：max_tokens / temperature / thinking_level，至少给一个）" else "已接管调整：$sbx（下一轮请求生效）"
                }
                "duplicate_node" -> {
                    val from = a.optString("from_id").trim(); val nid = a.optString("new_id").trim()
                    if (nid.isEmpty()) "" else { val src = StoryProject.nodes[from] ?: return "节点不存在：$from"; if (StoryProject.nodes.containsKey(nid)) nid else { val copy = src.copy(id = nid, title = a.optString("new_title", src.title + ""), x = src.x + 40f, y = src.y + 40f); StoryProject.nodes[nid] = copy; "$from$nid${copy.sentences.size} 句台词一起带过来）" } }
                }
                "rename_node_id" -> {
                    val oldId = a.optString("old_id").trim(); val newId = a.optString("new_id").trim()
                    if (oldId.isEmpty() || newId.isEmpty()) "old_id / new_id 不能为空" else if (oldId == newId) "" else {
                        if (StoryProject.nodes[oldId] == null) return "节点不存在：$oldId"
                        if (StoryProject.nodes.containsKey(newId)) return newId
                        var fixed = 0
                        val newMap = LinkedHashMap<String, StoryProject.Node>()
                        for ((k, v) in StoryProject.nodes) {
                            var n = if (k == oldId) v.copy(id = newId) else v
                            val opts = n.options.map { o -> if (o.target == oldId) { fixed++; StoryProject.Option(o.text, newId) } else o }
                            n = n.copy(options = opts)
                            if (n.next == oldId) { n = n.copy(next = newId); fixed++ }
                            if (n.miniGameWin == oldId) { n = n.copy(miniGameWin = newId); fixed++ }
                            if (n.miniGameLose == oldId) { n = n.copy(miniGameLose = newId); fixed++ }
                            newMap[if (k == oldId) newId else k] = n
                        }
                        StoryProject.nodes.clear(); StoryProject.nodes.putAll(newMap)
                        "$oldId$newId，同时更新了 $fixed"
                    }
                }
                "replace_text" -> {
                    val find = a.optString("find"); if (find.isEmpty()) "" else {
                        val rep = a.optString("replace"); val inTitles = a.optBoolean("in_titles", false); var hit = 0
                        for (id in StoryProject.nodes.keys.toList()) {
                            val n = StoryProject.nodes[id] ?: continue
                            val sents = n.sentences.map { s -> if (s.contains(find)) { hit++; s.replace(find, rep) } else s }
                            var n2 = n.copy(sentences = sents)
                            if (inTitles && n.title.contains(find)) { n2 = n2.copy(title = n.title.replace(find, rep)); hit++ }
                            StoryProject.nodes[id] = n2
                        }
                        if (hit == 0) find else "$hit$find$rep"
                    }
                }
                "set_sentence_image" -> {
                    val id = a.optString(""); val n = StoryProject.nodes[id] ?: return "节点不存在：$id"
                    val i = a.optInt("index", -1); if (i < 0 || i >= n.sentences.size) "index 越界（这个节点有 ${n.sentences.size}" else {
                        val path = a.optString("path")
                        val imgs = n.sentenceImages.toMutableList(); while (imgs.size < n.sentences.size) imgs.add("")
                        imgs[i] = path; StoryProject.nodes[id] = n.copy(sentenceImages = imgs)
                        if (path.isBlank()) "${i + 1}" else "${i + 1} 句配图已设为 $path"
                    }
                }
                "auto_layout" -> { if (StoryProject.nodes.isEmpty()) "项目里还没有节点" else { var i = 0; for (id in StoryProject.nodes.keys.toList()) { val n = StoryProject.nodes[id] ?: continue; StoryProject.nodes[id] = n.copy(x = 60f + (i % 5) * 220f, y = 60f + ((i / 5) % 8) * 170f); i++ }; "$i 个节点的坐标" } }
                "export_zip" -> { val ctx = ProjectIo.APP ?: return "缺少上下文，导不了"; val nm = a.optString("name").ifBlank { "story_${System.currentTimeMillis().toString().takeLast(6)}" }; val dir = File("/storage/emulated/0/Download"); if (!dir.exists()) "" else { val f = File(dir, "$nm.zip"); try { FileOutputStream(f).use { ProjectIo.writeZip(ctx, it) }; "已导出 ZIP 剧情包：${f.absolutePath}" } catch (e: Exception) { "${e.message ?: ""}（安卓11+ 需要「所有文件访问」）" } } }
                "story_health" -> {
                    val ns = StoryProject.nodes
                    if (ns.isEmpty()) "项目里还没有节点" else {
                        fun outs(n: StoryProject.Node) = n.options.map { it.target } + listOfNotNull(n.next, n.miniGameWin, n.miniGameLose)
                        // 空壳：没选项、没 next、没小游戏跳转、没代码
                        fun isShell(n: StoryProject.Node) = n.options.isEmpty() && n.next.isNullOrBlank() && n.miniGameWin.isNullOrBlank() && n.code.isNullOrBlank()
                        val inbound = ns.values.flatMap { outs(it) }.filter { it.isNotBlank() }.toHashSet()
                        val start = if (ns.containsKey("")) "" else ns.keys.firstOrNull { it !in inbound } ?: ns.keys.first()
                        var shellWarn = ""
                        // 起点是空壳 → 改从别的入口算可达性
                        var base = start
                        ns[start]?.let { sn ->
                            if (isShell(sn)) {
                                shellWarn = "$start 没有任何出口（既没选项、也没 next），所以从它出发哪儿都去不了。先去 S1（或把起点接上）再接这里。\n"
                                base = ns.keys.firstOrNull { it != start && it !in inbound && !isShell(ns[it]!!) }
                                    ?: ns.keys.firstOrNull { it != start && !isShell(ns[it]!!) }
                                    ?: start
                            }
                        }
                        val reach = mutableSetOf(base); val q = ArrayDeque<String>(); q.add(base)
                        while (q.isNotEmpty()) { val id = q.removeFirst(); val n = ns[id] ?: continue
                            for (o in outs(n)) if (o.isNotBlank() && ns.containsKey(o) && reach.add(o)) q.add(o) }
                        val unreach = ns.keys.filter { it !in reach }
                        val deadEnd = ns.filter { (k, n) -> k in reach && !n.isEnding && n.options.isEmpty() && n.next.isNullOrBlank() && n.miniGameWin.isNullOrBlank() && n.code.isNullOrBlank() }.keys.toList()
                        // 逐节点判死胡同：从它出发能不能摸到 ending。没结局的线玩家会卡死。
                        fun canEnding(from: String): Boolean {
                            val seen = HashSet<String>(); val st = ArrayDeque<String>(); st.add(from)
                            while (st.isNotEmpty()) { val id = st.removeFirst(); if (!seen.add(id)) continue
                                val n = ns[id] ?: continue; if (n.isEnding) return true
                                for (o in outs(n)) if (o.isNotBlank() && ns.containsKey(o)) st.add(o) }
                            return false
                        }
                        val stuck = ns.keys.filter { it in reach && !canEnding(it) }   // 能从起点摸到、却走不到任何结局的节点
                        val noLines = ns.filter { (k, n) -> k in reach && n.sentences.isEmpty() && n.options.isEmpty() && !n.isEnding }.keys.toList()
                        val noEnding = ns.values.none { it.isEnding }
                        val sb = StringBuilder()
                        sb.append("").append(start); if (base != start) sb.append("（起点是空壳，下面按真正入口 ").append(base).append(""); sb.append("").append(ns.size).append("").append(reach.size).append("\n")
                        if (shellWarn.isNotBlank()) sb.append(shellWarn)
                        fun line(tag: String, list: List<String>) { if (list.isNotEmpty()) sb.append("").append(tag).append("").append(list.take(12).joinToString("")).append(if (list.size > 12) "${list.size}" else "").append("\n") }
                        line("从起点到不了的节点", unreach)
                        line("没有出口的中途点（玩家会卡住）", deadEnd)
                        line("走不到任何结局的节点", stuck)
                        line("有路由但没台词的节点", noLines)
                        if (noEnding) sb.append("⚠ 一个结局节点都没有（type=ending）：玩家走到底也没收尾，建议至少加 1 个结局。\n")
                        if (unreach.isEmpty() && deadEnd.isEmpty() && stuck.isEmpty() && noLines.isEmpty()) sb.append("✅ 全部可达，而且每条路都能走到结局")
                        sb.toString()
                    }
                }
                else -> "出错：未知工具 $name"
            }
            cap(r)
        } catch (e: Exception) {
            e.message ?: ""
        }
    }

    private fun listNodes(): String {
        if (StoryProject.nodes.isEmpty()) return "项目为空（可用 add_node 新建）"
        val sb = StringBuilder("${StoryProject.nodes.size}")
        for (n in StoryProject.nodes.values) {
            sb.append('\n').append("- ").append(n.id).append(" [")
                .append(StoryProject.typeLabel(n.type)).append("] ").append(n.title)
            val routes = ArrayList<String>()
            if (n.next != null) routes.add("next=" + n.next)
            for (o in n.options) routes.add("" + o.text + "" + o.target)
            if (n.miniGame != null) routes.add("" + n.miniGame)
            if (n.code != null) routes.add("")
            if (routes.isNotEmpty()) sb.append("  ").append(routes.joinToString(" / "))
        }
        return sb.toString()
    }

    private fun addNode(a: JSONObject): String {
        val id = a.optString("").trim()
        if (id.isEmpty()) return ""
        if (StoryProject.nodes.containsKey(id)) return "$id 已存在，用 update_node 改"
        val idx = StoryProject.nodes.size
        val title = a.optString("title", "")
        val type = a.optString("type", "story")
        val x = a.optDouble("", 60.0 + (idx % 5) * 200.0).toFloat()
        val y = a.optDouble("", 60.0 + (idx / 5 % 6) * 150.0).toFloat()
        StoryProject.nodes[id] = StoryProject.Node(id = id, title = title, type = type, x = x, y = y)
        return id
    }

    private fun updateNode(a: JSONObject): String {
        val id = a.optString("")
        val old = StoryProject.nodes[id] ?: return "节点不存在：$id"
        val n = old.copy(
            title = if (a.has("title")) a.optString("title", old.title) else old.title,
            type = if (a.has("type")) a.optString("type", old.type) else old.type,
            image = if (a.has("image")) a.optString("image", old.image) else old.image,
            sentences = if (a.has("sentences")) naStr(a.optJSONArray("sentences"), id, "sentences") else old.sentences,
            sentenceImages = if (a.has("sentence_images")) naStr(a.optJSONArray("sentence_images"), id, "sentenceImages") else old.sentenceImages,
            options = if (a.has("options")) {
                val list = ArrayList<StoryProject.Option>()
                val arr = a.optJSONArray("options")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        list.add(StoryProject.Option(o.optString("text"), o.optString("target")))
                    }
                }
                list
            } else old.options,
            next = if (a.has("next")) a.optString("next").trim().ifEmpty { null } else old.next,
            isEnding = if (a.has("ending_title")) a.optString("type") == "ending" || old.isEnding else old.isEnding,
            endingTitle = if (a.has("ending_title")) a.optString("ending_title").ifBlank { null } else old.endingTitle,
            miniGame = if (a.has("mini_game")) a.optString("mini_game").ifBlank { null } else old.miniGame,
            miniGameWin = if (a.has("mini_game_win")) a.optString("mini_game_win").ifBlank { null } else old.miniGameWin,
            miniGameLose = if (a.has("mini_game_lose")) a.optString("mini_game_lose").ifBlank { null } else old.miniGameLose,
            x = if (a.has("")) a.optDouble("", old.x.toDouble()).toFloat() else old.x,
            y = if (a.has("")) a.optDouble("", old.y.toDouble()).toFloat() else old.y
        )
        StoryProject.nodes[id] = n
        return id
    }

    /** 读字符串数组；数组缺失时返回空列表 */
    private fun naStr(arr: JSONArray?, id: String, field: String): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) out.add(arr.optString(i))
        return out
    }

    private fun setCode(a: JSONObject): String {
        val id = a.optString("")
        val old = StoryProject.nodes[id] ?: return "节点不存在：$id"
        StoryProject.nodes[id] = old.copy(
            type = if (old.type == "story") "minigame" else old.type,
            code = a.optString("code")
        )
        return "已写入代码（${a.optString("code").length}"
    }
}
