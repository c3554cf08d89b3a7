/*
 * Offers a fixed catalog of prompt skills and fetches raw SKILL.md text over HTTP, writing either
 * kind as a Markdown file in the app's skills directory and enabling it in AiConfig. Built-in
 * items get a generated front-matter header. Fetched text is stored as-is. Both paths need
 * ProjectIo.APP to be set and take effect only on the next conversation.
 */
package com.zalvebex.storyagent

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 技能市场：内置条目一键装入（写文件 + 自动启用），也可拉取远程 SKILL.md 原文装入。
 */
object SkillMarket {
    /**
     * One catalog entry; id becomes the file name, while name and desc become front-matter fields
     * above the prompt body.
     */
    data class MarketItem(
        val id: String, val name: String, val desc: String, val tag: String, val prompt: String
    )

    val catalog: List<MarketItem> = listOf(
        MarketItem("mkt_humanizer_full", "去 AI 味 · 完整版", "blader/humanizer 35 条模式全量精简，比内置版更狠。适合最终润色稿。", "开源",
            """【去 AI 味 · 完整版】终稿必过一遍：1) 删空洞拔高（标志着/开启了新纪元/具有里程碑意义）；2) 删促销腔（叹为观止/美轮美奂/引人入胜）；3) 删浅分析（这体现了/彰显着/折射出），要分析就给出具体证据；4) 删瞎归因（研究表明/专家认为——点不出名字的都不许出现）；5) 删三连排比，改成一个具体例子；6) 删万金油词（赋能/抓手/闭环/深度/进一步/此外/实际上）；7) 主动句优先，谁干的写谁；8) 同一对象一个称呼；9) 结尾停在具体事实上，不升华；10) 删机器人残留（希望对你有帮助/总的来说/让我们）。保事实，不编造。"""),

        MarketItem("mkt_frontend", "小游戏前端设计 · Anthropic 官方", "Anthropic skills 仓库 frontend-design 精髓：避开 AI 模板脸。", "开源",
            """【小游戏前端设计】写小游戏 HTML：主题定调色（从游戏素材取色，别用默认米色+橙）；4-6 个具名色值；1-2 个字体家族；信息优先于装饰；动效只留一个记忆点；按钮写清后果（点这里会怎样）；空态/报错给修法；竖屏适配、按钮至少 48dp。禁止：渐变紫、玻璃拟态、emoji 当图标。"""),

        MarketItem("mkt_skill_creator", "技能工厂 · Anthropic 官方", "skill-creator 精髓：让 AI 自己写新技能的元技能。", "开源",
            """【技能工厂】用户说"以后都按 X 来"时，把 X 总结成一条可复用的规则技能：一句话规则+具体例子（该做/不该做对照）+适用范围；写成 SKILL.md 格式调 save_skill 存起来；名字用短横线小写英文，描述用一句中文说清什么时候用。"""),

        MarketItem("mkt_planner", "节点规划师", "写剧情前先画结构：主线/分支/结局拓扑，BE/HE 平衡。", "本项目", """【节点规划师】改剧情结构前先输出一张拓扑清单：S1 开场→主线节点→分支点（choice）→各线关键事件→结局节点（ending），标出每条线是 HE/BE/NE；检查：每条分支都能到结局、BE 要有铺垫不突兀、HE 不能白给；节点 id 用有意义的（如 bai_lib_01）；改完用 list_nodes 复核路由。"""),

        MarketItem("mkt_ending", "结局设计师", "多结局设计：回收伏笔、情绪收束、最后一幕画面感。", "本项目", """【结局设计师】写结局节点：1) 回收该线的全部伏笔（前面提过的物件/台词要在结局呼应）；2) 情绪收束：HE 给安定感不煽情，BE 给余味不说教；3) 最后一幕停在具体画面（一个动作/一个场景），不总结不升华；4) endingTitle 用 8 字内短语；5) isEnding=true 并确认没有 next。写完自查：这个结局删掉前面某句铺垫会不会塌？会塌=伏笔记进句子。"""),

        MarketItem("mkt_pacing", "节奏控制", "对白密度、事件间隔、紧张松弛交替，防止流水账。", "本项目", """【节奏控制】改台词时控制节奏：连续 3 句以上纯对话=加动作/环境描写；连续 3 节点无事件=制造小冲突或信息差；高潮前必须有松弛段（日常/搞笑）；紧张段句子变短（3-10 字/句），松弛段可以长；选项出现前用一句钩子（未完成的动作/悬而未决的问题）。检查方法：数节点里句子长度分布，全是中等长度=节奏平了。"""),

        MarketItem("mkt_qa", "发布前质检", "交付前最后一道：全链路跑一遍+图音核对。", "本项目", """【发布前质检】用户说"完成了"或要交付时主动跑：1) validate_project 全查（断链/死路/空节点/缺图）；2) 从 S1 到每个结局模拟点一遍（read_project_json 分段读），记录路径上每张图是否显示；3) 台词错别字扫一遍；4) options 文案是否互斥且有区分度；5) 输出质检报告：问题按严重度排（会让玩家卡死 > 图缺 > 错字），列完问用户要不要修。"""),
    )

    /** 一键装入：写入 skills 并自动勾选启用，返回提示 */
    fun install(item: MarketItem): String = try {
        // ProjectIo.APP!! throws when no context is set, which the surrounding try turns into a
        // failure message.
        val dir = File(ProjectIo.APP!!.filesDir, "skills").also { it.mkdirs() }
        val file = File(dir, item.id + ".md")
        file.writeText("---\nname: ${item.name}\ndescription: ${item.desc}\n---\n\n${item.prompt}")
        // The enabled key is "file_" plus the display name, not the id, so renaming an item
        // changes which key is enabled.
        ProjectIo.APP?.let { ctx -> AiConfig.skills.add("file_" + item.name); AiConfig.save(ctx) }
        "已装并启用：「${item.name}」（下次对话生效）"
    } catch (e: Exception) { "装失败：${e.message ?: "未知"}" }

    // ===== 联网：拉取 SKILL.md 原文装入 =====

    data class Fetched(val text: String, val name: String)

    /** 拿技能原文；名字取 name: 行，没有则取 url 文件名 */
    fun fetch(rawUrl: String): Fetched {
        val conn = URL(rawUrl.trim()).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        /**
         * Any status outside 2xx throws IllegalStateException via error(), so callers must catch
         * it.
         */
        if (conn.responseCode !in 200..299) error("拉取失败：HTTP ${conn.responseCode}")
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        /**
         * Rejects blank bodies and anything over 60000 characters before a name is derived.
         */
        if (text.isBlank() || text.length > 60000) error("内容为空或超长（>60K），不像 SKILL.md")
        /**
         * Takes the rest of the first line after the first "name:", trimmed and capped at 24
         * chars; for example "name: foo-bar" gives "foo-bar".
         */
        val name = text.substringAfter("name:", "").lineSequence().firstOrNull()?.trim()?.take(24)
            ?: rawUrl.substringAfterLast('/').removeSuffix(".md").take(24)
        return Fetched(text, name)
    }

    /** 落盘并自动启用装入后新出现的技能，返回提示 */
    fun installFetched(f: Fetched, before: Set<String>): String {
        val dir = File(ProjectIo.APP!!.filesDir, "skills").also { it.mkdirs() }
        // The millisecond prefix keeps repeated installs from overwriting each other; for example
        // a name "a b/c" becomes "<millis>_a_b_c.md".
        val fname = System.currentTimeMillis().toString() + "_" +
            f.name.replace(Regex("[\\/:*?\"<>| ]"), "_") + ".md"
        File(dir, fname).writeText(f.text)
        // before must be captured from Skills.all() ids before this call, because every id absent
        // from it is treated as newly imported and enabled.
        val imported = Skills.all().filter { it.id !in before }.map { it.id }
        ProjectIo.APP?.let { ctx -> imported.forEach { AiConfig.skills.add(it) }; AiConfig.save(ctx) }
        return "已装并启用：「${f.name}」（下次对话生效）"
    }
}

/*
 * Shows a bottom sheet where the user installs skills, either from the built-in
 * SkillMarket.catalog or from a pasted URL, and reports every outcome through onToast. A catalog
 * item is marked installed when its prompt text matches the prompt of some skill in Skills.all().
 * That set is rebuilt whenever tick changes, and both install paths bump tick afterwards so the
 * markers refresh. The URL path fetches on the IO dispatcher inside a coroutine tied to this
 * composition, then hands the result to SkillMarket.installFetched.
 */
@Composable
fun MarketSheet(onDismiss: () -> Unit, onToast: (String) -> Unit) {
    // Holds the raw field text; it is trimmed only when the fetch button is pressed.
    var url by remember { mutableStateOf("") }
    var tick by remember { mutableStateOf(0) } // 变装后刷新「已装」标记
    val scope = rememberCoroutineScope()
    // Keyed on tick so the set is rebuilt after installs; without the key it would be computed
    // once and the markers would stay stale. Matching is by exact prompt text, not id or name, so
    // any existing skill with an identical prompt marks the catalog item as installed.
    val installed = remember(tick) { Skills.all().map { it.prompt }.toHashSet() }

    // Tapping the dimmed backdrop anywhere outside the sheet calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty clickable on the sheet consumes taps, so presses inside the sheet never reach
        // the backdrop's onDismiss. The sheet takes 80% of the screen height.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.8f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9)).clickable {}.padding(14.dp)
        ) {
            Text("技能市场", color = Color(0xFF8A4A5A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("精选技能一键装；也可贴 GitHub raw 链接装 SKILL.md（需翻墙）", color = Color(0x998A4A5A), fontSize = 10.sp)
            Spacer(Modifier.height(8.dp))

            // weight(1f) gives the scrolling list only the space left over, so the URL row and
            // close button below it stay on screen however long the catalog is.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                SkillMarket.catalog.forEach { item ->
                    val has = item.prompt in installed
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                            .background(if (has) Color(0x22CCFFCC) else Color.White)
                            .clickable {
                                // A tap on an installed item only shows a hint. tick is still
                                // incremented in both branches, which merely rebuilds the set.
                                if (!has) onToast(SkillMarket.install(item)) else onToast("「${item.name}」已经装过了，去技能面板开关")
                                tick++
                            }.padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.name, Modifier.weight(1f), color = Color(0xFF3F2A32), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(if (has) "✓ 已装" else "＋ 一键装", color = if (has) Color(0xFF2E7D32) else Color(0xFFFF4D94), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(item.desc, color = Color(0x998A4A5A), fontSize = 11.sp, lineHeight = 15.sp)
                        Text(item.tag, color = Color(0xAA7A9AA5), fontSize = 9.sp)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("从 URL 安装（GitHub raw 链接）", color = Color(0xFF8A4A5A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = url, onValueChange = { url = it }, modifier = Modifier.weight(1f),
                    textStyle = TextStyle(fontSize = 11.sp), singleLine = true,
                    placeholder = { Text("https://raw.githubusercontent.com/.../SKILL.md") },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFFE98CA8))
                )
                Spacer(Modifier.width(8.dp))
                // Blank or whitespace-only input returns silently, with no toast and no coroutine.
                Button(onClick = {
                    val u = url.trim(); if (u.isEmpty()) return@Button
                    val before = Skills.all().map { it.id }.toHashSet()
                    scope.launch {
                        onToast("拉取中…（最长 20 秒）")
                        val res = try {
                            // The network call runs on Dispatchers.IO. withContext then resumes on
                            // the scope's dispatcher, so onToast and tick++ below run back on the
                            // UI side.
                            Result.success(withContext(Dispatchers.IO) { SkillMarket.fetch(u) })
                        } catch (e: Exception) {
                            Result.failure(e)
                        }
                        // On success the message returned by installFetched is shown and tick
                        // refreshes the installed markers.
                        res.onSuccess { fetched -> onToast(SkillMarket.installFetched(fetched, before)); tick++ }
                            .onFailure { e -> onToast("装失败：" + (e.message ?: "网络错误，检查链接/翻墙")) }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8))) { Text("拉取装") }
            }
            Spacer(Modifier.height(8.dp))
            // Uses the same onDismiss as the backdrop, so both ways of closing behave identically.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xCCFFFFFF)),
                border = BorderStroke(1.dp, Color(0x88FF8FB3))) { Text("关闭", color = Color.DarkGray, fontWeight = FontWeight.Bold) }
        }
    }
}
