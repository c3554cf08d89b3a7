/*
 * Keeps the agent's skill catalog: a fixed built-in list, plus user skills read from files in the
 * skill directories, where each file may open with a front-matter block giving its name and
 * description. Every lookup goes through all(), which rescans the disk on each call, so added or
 * deleted files show up without a restart. The shared activated set persists between calls:
 * activate and deactivate edit it, promptIndex lists the whole catalog together with the active
 * ids, and activatedPrompt joins the full text of only the active skills. save writes new skill
 * files and remove deletes them.
 */
package com.zalvebex.storyagent

import java.io.File
import java.util.Locale

// Agent 技能：内置精选 + 用户自定义。每个技能 = 名称 + 一段会注入系统提示的规范。
object Skills {

    /**
     * The id is the key for activate, deactivate and remove; built-ins use a bare word, while file
     * skills get "file_" plus their resolved name, so the two kinds never share an id even when
     * names match.
     */
    data class Skill(
        val id: String,
        val name: String,
        val desc: String,   // 一句话，给 AI 看（懒加载目录）
        val src: String,    // 来源（给人看）
        val prompt: String, // 激活时才全文注入
    )

    // 内置技能
    private val builtin = listOf(
        Skill("humanizer", "", "改台词去套路，来自 blader/humanizer 35 条模式精简", "开源 · github.com/blader/humanizer · MIT",
            "【去 AI 味】改写台词时按以下模式自检（精简自 Wikipedia Signs of AI writing）：删掉空洞拔高（标志着/具有里程碑意义）；删促销腔（坐落着/拥有丰富/叹为观止）；删浅分析（凸显着/象征着/体现了）；删瞎归因（专家认为，除非能点名出处）；删万金油词（实际上/此外/关键/深入/增强/彰显）；删三连排比；少用被动句，谁干的就写谁；短句为主；同一个对象别换着名字称呼；结尾停在最后一个具体事实上；删对话机器人残留（希望对你有帮助/让我们深入探讨）。保住原文每一条事实，不编造。"),
        Skill("plan", "先规划后执行（plan-act）", "复杂任务先列步骤计划再逐步执行，来自 Cline Plan/Act 双模式", "开源 · Cline dual-mode",
            "【先规划后执行】任务满足任一条件：改动涉及 3 处以上 / 用户没说清要什么 / 一轮做不完 → 第一步先输出简短计划（3-6 步，每步一行，标出预期结果），再逐步执行；每完成一步用一句话报进度；计划有变先说明再改再继续。用户说\"直接干\"时跳过规划直接做。"),
        Skill("research", "", "写需要真实细节的内容前先 web_search 查证，配搜索工具用", "", "【资料考据】写到需要真实细节的场景（地名、职业、年代、习俗、专业术语、真实事件、行业黑话）：先调 web_search 查 1-2 条，把可信细节揉进台词/设定里；搜不到就写成虚构，别硬编真实感；引用搜索结果只取事实，不抄原文长句；查完在回复里用一句话说明\"参考了什么\"。"),
        Skill("frontend", "小游戏前端设计（frontend-design）", "Anthropic 官方技能，写小游戏界面避开 AI 模板脸", "开源 · github.com/anthropics/skills · skills/frontend-design",
            "【小游戏前端设计】写小游戏 HTML 时：先确定主题与受众，从主题素材取色；配色选 4–6 个具名色值，别用暖米底+陶土橙这类 AI 默认配色；字体 1–2 个家族；结构装信息而不是装饰；动效克制；按钮文案写清后果；空态和报错写清怎么修；留一个记忆点。适配手机竖屏、按钮够大。"),
        Skill("style", "", "口语短句、动作细节、留白，不书面不 AI 腔", "本项目 · 与游戏端设定对齐",
            "【台词风格】写台词遵守：以短句为主，口语化，用动作和细节说话；可以留白，不解释情绪；禁止书面语，禁止“不禁”“仿佛”“一丝”“涌上心头”这类词。改动台词时保持原有人设和互相的称呼不变。"),
        Skill("image", "", "", "本项目 · assets/images 四目录三套命名",
            "【配图规范】游戏端图片在 assets/images/ 下分四类：baizi/tank/tangwang/misc。命名三种：“bai_图书馆_写字_03.png”（线_场景_动作_序号）、“IMG_MISC_ALLEY_DUSK_001.png”（全大写空镜）、“scene_食堂四人.png”（通用场景）。节点里写相对路径 images/子目录/文件名.png。配图前必须先 list_images，用库里真实存在的文件名，绝不编造。"),
        Skill("doctor", "剧情医生（本项目）", "主动查断链、死路、前后矛盾", "本项目 · 对接 validate_project 工具",
            "【剧情医生】每次改动后主动跑 validate_project（现在五项全查：悬空路由/空台词节点/从S1到不了的死路/图引用缺失/空ID）；发现问题按严重度排序（玩家会卡死>图缺>其他），先列清单再逐条修，修完重跑直到全绿；发现台词前后矛盾或时间线对不上主动指出并给修法。"),
        Skill("minigame", "小游戏专家（本项目）", "写出来的 WebView 小游戏直接能跑，交互对手机友好", "本项目 · BASKETBALL/EXAM/SHOOTING 三内置 + code 自定义",
            "【小游戏专家】写自定义 code 小游戏：竖屏单指操作优先（点击/滑动），别做键盘输入；游戏时长 15-40 秒一局；胜败反馈立刻给（音效/变色）；难度让 70% 玩家能过——太难直接劝退；代码写完自己脑内跑一遍三步：加载→玩→胜败跳转，哪步卡住改哪步；miniGameWin/Lose 必须指向真实节点 id。"),
        Skill("suspect", "", "契诃夫之枪：埋了就得响；误导要公平", "本项目 · 悬疑向投稿用",
            "【悬疑布置】1) 契诃夫之枪：前面出现过的物件/细节后面必须用上，没用上的删掉；2) 每个谜面至少给两个线索，其中一个可以误导但不能造假；3) 误导要公平——读者回头能发现线索一直都在；4) 真相揭晓时，前文必须至少有 3 处能对上；5) 别靠角色突然变蠢推进剧情，要让选择本身有代价。"),
        Skill("horror", "", "不靠血腥，靠日常错位和留白", "本项目 · 恐怖向投稿用",
            "【恐怖氛围】1) 越日常越可怕：在熟悉的东西上放一处不对（人数多了一个、称呼变了、回答慢半拍）；2) 少写形容词，多写身体反应（后颈发紧、手指发凉、发现自己在屏息）；3) 声音和气味比画面有效；4) 不解释，让玩家自己想；5) 惊悚点之间要有安静段落，一直高能反而麻木；6) 不用血/残肢撑场面。"),
        Skill("romance", "", "青涩拉扯：用动作代替情话，别一次给完", "本项目 · 恋爱向投稿用",
            "【恋爱线节奏】1) 进度是「一点点往前蹭」：靠近的距离、共享的物件、记住的小习惯；2) 用动作代替情话（递伞、把外套罩上、把话咽回去）；3) 每次互动只推进一小格，别一次表白；4) 留一点没说出口的部分，让玩家自己补；5) 甜里带一点别扭才像真的；6) 禁止「心动」「小鹿乱撞」「脸红到耳根」这种套话。"),
        Skill("voice", "说话习惯区分", "让每个角色一句话就能听出是谁", "本项目 · 通用",
            "【说话习惯区分】给每个主要角色定三件事：口头禅（≤1 个，别滥用）、句子长度习惯（长短／爱反问／爱下结论）、对别人的称呼（谁叫昵称谁叫全名）。写台词后自检：把说话人名字遮住，还能分辨是谁吗？不能就改。禁用词表：角色不共用的套话不要复用。"),
        Skill("choice", "", "别做假选项，每个选择都要有代价或信息差", "本项目 · 通用",
            "【选项设计】1) 禁止假选择：选项不能只是换句台词就到同一个地方；2) 每个选项要有代价或信息差（一个知道得多但更危险，一个安全但错过线索）；3) 不给「明显正确」的选项，别让玩家一眼看出哪个是好结局；4) 一次最多 4 个选项，多了选项要分组；5) 选项文字要写成「做什么」，不写「你想怎样」。"),
        Skill("profile", "", "一口气生成能直接用的角色档案", "本项目 · 通用",
            "【角色小传】给角色生成档案，格式固定五项：1) 一句话外形（只写看得见的细节，不写「美丽动人」）；2) 说话方式（口头禅+句长习惯+称呼）；3) 在意的东西；4) 雷点（碰了会翻脸的事）；5) 瞒着的事。写完把这五条用 wb_add 存进世界书，关键词用角色名，之后写这条线时会自动带上。"),
        Skill("one_shot", "", "每句台词对应一个画面，便于逐句配图", "本项目 · 通用",
            "【一句一镜】写台词时默认「一句=一个画面」：每句都能落到一个具体镜头（谁、在哪、做什么），避免连续三句都在同一画面里空聊；需要配图时，把每句写成可当图片提示词的短句（主体+动作+环境+光线），别写成心理描写。"),
        Skill("converge", "", "防止线路爆炸，让分支能收回来", "本项目 · 通用",
            "【分支收束】1) 一个分歧点最多 3 条分支；2) 分支不超过 2 层就收束一次（回到主线或汇到同一节点）；3) 每条分支都要有存在的意义（信息／物品／好感），没有就删；4) 收束点要交代代价（错过了什么），不能无痛合流；5) 全部结局加起来控制在 3~5 个。"),
        Skill("hook", "", "前三句抓住人", "本项目 · 通用",
            "【开场钩子】第一句就要有反常细节或悬念（不解释、不铺垫天气）；第二句给主角一个具体处境；第三句抛出「必须做点什么」的压力。三句内不要出现人物介绍式的说明，也不要用「故事要从……说起」这种起手式。"),
        Skill("pace", "", "一句多长、一节点几句", "本项目 · 通用",
            "【节奏控制】普通节点 2~5 句；高潮节点可以到 8~10 句但中间要有短句换气；每句 ≤25 字（打字机效果好读）；连续两句不要用同一句式开头（「他……他……」要改）；长句后面跟一句极短的（「没人说话。」）做重音。")
    )

    /**
     * Directory order matters: scan keeps the first skill of each name, so an external-storage
     * skill beats a same-named one in the app-private folder, which is added only when
     * ProjectIo.APP is non-null.
     */
    private fun dirs(): List<File> {
        val out = ArrayList<File>()
        try { out.add(File("/storage/emulated/0/Download/StoryAgent", "skills")) } catch (_: Exception) {}
        ProjectIo.APP?.let { out.add(File(it.filesDir, "skills")) }
        return out
    }

    /**
     * save and remove both build file names through this, so a skill saved under a name is found
     * again by remove under the same name.
     */
    private fun safeName(n: String): String =
        n.trim().replace(Regex(""), "_").ifBlank { "" }

    // 扫描用户自定义技能：目录里的单文件，或子目录下的 SKILL.md / skill.md
    private fun scan(): List<Skill> {
        // out keeps discovery order; seen holds lowercased names across all directories, not per
        // directory, and never includes built-in names.
        val out = ArrayList<Skill>(); val seen = LinkedHashSet<String>()
        for (dir in dirs()) {
            val files = ArrayList<File>()
            // listFiles returns null for a missing or unreadable directory, and the safe call then
            // skips it.
            dir.listFiles()?.forEach { f ->
                when {
                    f.isFile && f.name.endsWith("", ignoreCase = true) -> files.add(f)
                    f.isDirectory && (File(f, "SKILL.md").exists() || File(f, "skill.md").exists()) -> {
                        // When a folder has both SKILL.md and skill.md, the uppercase one is read.
                        val sk = File(f, "SKILL.md").takeIf { it.exists() } ?: File(f, "skill.md")
                        files.add(sk)
                    }
                }
            }
            files.forEach { f ->
                try {
                    // Any read or parse failure drops just this file through the catch below; the
                    // other files still load.
                    val text = f.readText()
                    val (name, desc, body) = parse(text)
                    // A skill with no front-matter name is named after its file.
                    val nm = name.ifBlank {
                        f.name.removeSuffix("").removeSuffix("")
                    }
                    // Example: "Plot" in the first directory and "plot" in the second give "plot"
                    // both times, so the second file is skipped.
                    if (!seen.add(nm.lowercase(Locale.ROOT))) return@forEach // 同名（不分大小写）已存在跳过
                    // src stores the absolute path; remove's last step deletes through this value.
                    out.add(Skill("file_$nm", nm, desc.ifBlank { "（自定义技能）" }, "${f.absolutePath}", body))
                } catch (_: Exception) {}
            }
        }
        return out
    }

    // 解析 frontmatter：---\nname: xxx\ndescription: yyy\n---\nbody
    private fun parse(text: String): Triple<String, String, String> {
        // Only "\n" splits lines, so CRLF lines keep "\r", which the trim() calls below remove.
        val lines = text.split("\n")
        var name = ""; var desc = ""; var body = text
        if (lines.isNotEmpty() && lines[0].trim() == "---") {
            val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
            // With no closing marker, the whole text, opening marker included, stays the body and
            // name and desc stay blank.
            if (end >= 0) {
                for (i in 1 until end + 1) {
                    val line = lines[i].trim()
                    val idx = line.indexOf(':')
                    // idx > 0 skips lines without a colon or starting with one; only the first
                    // colon splits, so values may contain colons.
                    if (idx > 0) {
                        val k = line.substring(0, idx).trim().lowercase()
                        val v = line.substring(idx + 1).trim()
                        when {
                            // The first name and description keys win; later repeats are ignored.
                            k == "name" && name.isBlank() -> name = v
                            k == "description" && desc.isBlank() -> desc = v
                        }
                    }
                }
                body = lines.drop(end + 2).joinToString("\n").trim()
            }
        }
        return Triple(name, desc, body)
    }

    /**
     * Built-ins come first, so they lead the catalog listing and the order of activated prompts.
     */
    fun all(): List<Skill> = builtin + scan()

    // 技能目录提示：列出全部技能，由 AI 按需激活
    fun promptIndex(): String {
        val ss = all(); if (ss.isEmpty()) return ""
        val sb = StringBuilder()
        sb.append("\n【技能目录】共 ${ss.size} 个技能（正文默认不注入）。接到任务先对照目录：匹配哪个就先调 activate_skill(id) 激活——激活后全文立刻进上下文、按里面的规范干活；可同时激活多个；这段活干完或换任务了调 deactivate_skill(id) 放回（只留目录，省上下文）。只想看一眼不生效用 load_skill(id)。当前已激活：${if (activated.isEmpty()) "" else activated.joinToString("")}\n")
        // One "id | name | desc" line per skill; built-ins with a blank name leave that column
        // empty.
        ss.forEach { sb.append("${it.id} | ${it.name} | ${it.desc}\n") }
        return sb.toString()
    }

    // 已激活技能的完整提示，拼进系统提示词
    val activated = LinkedHashSet<String>()

    /**
     * Output follows catalog order, not activation order; an active id whose file has since
     * vanished is skipped silently.
     */
    fun activatedPrompt(): String {
        val ss = all().filter { it.id in activated }; if (ss.isEmpty()) return ""
        return "\n【已激活技能（严格按这些规范干活）】\n" +
               ss.joinToString("\n\n") { it.prompt } + "\n"
    }

    fun activate(id: String): String {
        // Lookup uses the trimmed id, but the error echoes the raw input; the stored id is the
        // skill's own, so surrounding spaces never reach the set.
        val sk = all().find { it.id == id.trim() } ?: return "没有这个技能：$id"
        // Activating an already active id leaves the set unchanged and still returns the success
        // text.
        activated.add(sk.id)
        return "${sk.name}」，全文已进上下文（下一轮生效），现在按它的规范干活。干完这段记得 deactivate_skill(id=\"${sk.id}\") 放回，省上下文。"
    }

    fun deactivate(id: String): String {
        val i = id.trim()
        // The lookup only picks the message; removal works by id, so an id whose skill has
        // vanished can still be cleared.
        val sk = all().find { it.id == i }
        // A false remove splits into two cases: the skill exists but was inactive, or the id is
        // unknown.
        if (!activated.remove(i)) return if (sk != null) "${sk.name}」本来就没激活（目录里还在）" else "没有这个技能：$id"
        return "${sk?.name ?: i}」，全文已从上下文移除，只留目录。"
    }

    // 按给定 id 集合拼接技能提示
    fun promptFor(enabled: Set<String>): String =
        all().filter { it.id in enabled }.joinToString("\n\n") { it.prompt }

    // 新建技能文件
    fun save(name: String, desc: String, body: String): String {
        // Failures come back as message text rather than exceptions, so callers must read the
        // string.
        return try {
            // New skills always go to the external folder, never the app-private one, and the
            // folder is created on first save.
            val dir = File("/storage/emulated/0/Download/StoryAgent", "skills").apply { if (!exists()) mkdirs() }
            // writeText replaces any existing file of the same name.
            val f = File(dir, safeName(name) + "")
            f.writeText(buildString {
                appendLine("---")
                appendLine("name: ${name.trim()}")
                append("description: ${desc.trim().ifBlank { name.trim() }}")
                append(body.trim())
            })
            "已保存技能：${f.absolutePath}（技能面板点刷新即见，下次对话生效）"
        } catch (e: Exception) { "出错：保存技能失败 - ${e.message ?: ""}" }
    }

    // 删除用户自定义技能——内置不可删
    fun remove(id: String): Boolean {
        // Built-in ids lack the prefix, so they are never deleted.
        if (!id.startsWith("file_")) return false
        val nm = id.removePrefix("file_")
        // In each directory it tries the flat file first and the folder's SKILL.md only if that
        // fails; the first successful delete returns true. If every directory misses, the fallback
        // rescans and deletes the file at the matching skill's src.
        dirs().forEach { dir ->
            val a = File(dir, safeName(nm) + "")
            val b = File(File(dir, nm), "SKILL.md")
            // Short-circuiting means b is tried only when a is missing or its delete fails.
            if ((a.exists() && a.delete()) || (b.exists() && b.delete())) return true
        }
        // 装进来的技能（技能市场按条目 id / 时间戳起文件名）文件名不随技能名：删它被读出来的那个文件
        return scan().firstOrNull { it.id == id }?.let { File(it.src).delete() } ?: false
    }
}
