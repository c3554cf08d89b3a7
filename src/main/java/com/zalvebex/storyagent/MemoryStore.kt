/*
 * Keeps the app's long-term memories, the graph links between them, a queue of extraction
 * candidates and a user profile in memory. It loads them once from a single JSON file and rewrites
 * that whole file after every change. Public methods call ensure() first, so the first access
 * loads the file, and mutators end with persist(). Extraction runs in stages: enqueueCandidate
 * queues a chat turn, attemptTick counts tries, extractionWindow builds the model input, and
 * applyExtraction applies the model's JSON patch and then drops the batch's candidates.
 * forInjection and promptBlock pick memories for the system prompt by pin, importance and recency,
 * then follow links one hop.
 */
package com.zalvebex.storyagent

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 长期记忆：每条记住一件事；可选指定一个已有记忆作为"图谱关联的主体"
 *  （不指定则默认挂到同文件夹最新一条）。 */
object MemoryStore {
    /**
     * All fields are vals except lastUsedAt, which forInjection changes in place; every other edit
     * replaces the list element with a copy. Credibility starts at 0.8 and rises by 0.05 on each
     * update or merge, capped at 1.
     */
    data class Memory(
        val id: Long, val title: String, val content: String,
        val category: String,  // 偏好/事实/关系/任务/设定
        val importance: Int,   // 1-5
        val credibility: Float,
        val source: String,    // manual / auto_extract
        val folder: String, val pinned: Boolean,
        val createdAt: Long, var lastUsedAt: Long
    )

    /** 图谱关系：记忆 A --类型--> 记忆 B + 关系描述 */
    data class Link(
        val sourceId: Long, val targetId: Long, val type: String,
        val weight: Float, val description: String
    )

    /** 运行时记忆提取候选（一轮对话一条，持久化在 memories.json 的 candidates[]）；
     *  每个候选最多尝试 3 次，超限即移除。
     *  status: pending(待提取) / processing(提取中) */
    data class Candidate(
        val id: Long, val chatId: String, val ts: Long,
        var status: String, var attempts: Int
    )

    /**
     * Insertion order matters: extractionWindow shows the first 40 entries, and title lookups in
     * applyExtraction take the first match.
     */
    private val list = ArrayList<Memory>()
    private val links = ArrayList<Link>()
    private val candidates = ArrayList<Candidate>()
    /**
     * Next memory id; after a load it is one past the largest stored id, so ids keep rising even
     * after removals or clearAll.
     */
    private var seq = 1L
    /**
     * Next candidate id, derived the same way as seq.
     */
    private var cseq = 1L
    @Volatile private var loaded = false
    private var profile = ""   // 用户档案 markdown

    /**
     * Falls back to a fixed app-data path when ProjectIo.APP is null.
     */
    private fun file(): File =
        ProjectIo.APP?.let { File(it.filesDir, "memories.json") }
            ?: File("/data/data/com.zalvebex.storyagent/files/memories.json")

    @Synchronized
    private fun ensure() {
        if (loaded) return
        // The flag is set before reading, so a missing or broken file is never read again in this
        // process.
        loaded = true
        try {
            // A missing file returns early, leaving everything empty with seq and cseq at 1; if
            // the memories array is absent, return@let also skips links, candidates and profile.
            file().also { if (!it.exists()) return }.readText().let { JSONObject(it) }.let { root ->
                val ar = root.optJSONArray("memories") ?: return@let
                for (i in 0 until ar.length()) {
                    val o = ar.optJSONObject(i) ?: continue
                    // Missing fields get defaults; a missing id falls back to the array position
                    // plus one.
                    list.add(Memory(
                        o.optLong("id", (i + 1).toLong()),
                        o.optString("title"), o.optString("content"),
                        o.optString("category", "事实"), o.optInt("importance", 3),
                        o.optDouble("credibility", 0.8).toFloat(),
                        o.optString("source", "unknown"), o.optString("folder"),
                        o.optBoolean("pinned", false),
                        o.optLong("createdAt", 0), o.optLong("lastUsedAt", 0)
                    ))
                }
                root.optJSONArray("links")?.let { la ->
                    for (i in 0 until la.length()) {
                        val o = la.optJSONObject(i) ?: continue
                        // The stored keys src, dst and desc map to sourceId, targetId and
                        // description; persist writes the same names.
                        links.add(Link(o.optLong("src"), o.optLong("dst"),
                            o.optString("type", "相关"), o.optDouble("weight", 0.7).toFloat(),
                            o.optString("desc")))
                    }
                }
                root.optJSONArray("candidates")?.let { ca ->
                    for (i in 0 until ca.length()) {
                        val o = ca.optJSONObject(i) ?: continue
                        candidates.add(Candidate(
                            o.optLong("id", (i + 1).toLong()), o.optString("chatId"),
                            o.optLong("ts"), o.optString("status", "pending"),
                            o.optInt("attempts", 0)
                        ))
                    }
                }
                profile = root.optString("profile", "")
                // Example: stored ids 3 and 7 give seq = 8; an empty list gives 1.
                seq = (list.maxOfOrNull { it.id } ?: 0L) + 1
                cseq = (candidates.maxOfOrNull { it.id } ?: 0L) + 1
            }
        } catch (e: Exception) {
            // 读取失败则保留已载入的部分
        }
    }

    @Synchronized
    private fun persist() {
        // Any exception is swallowed, so the in-memory state can be ahead of the file.
        try {
            val root = JSONObject()
            val ar = JSONArray()
            list.forEach { m ->
                ar.put(JSONObject().put("id", m.id).put("title", m.title).put("content", m.content)
                    .put("category", m.category).put("importance", m.importance)
                    .put("credibility", m.credibility.toDouble()).put("source", m.source)
                    .put("folder", m.folder).put("pinned", m.pinned)
                    .put("createdAt", m.createdAt).put("lastUsedAt", m.lastUsedAt))
            }
            root.put("memories", ar)
            val la = JSONArray()
            links.forEach { l ->
                la.put(JSONObject().put("src", l.sourceId).put("dst", l.targetId)
                    .put("type", l.type).put("weight", l.weight.toDouble())
                    .put("desc", l.description))
            }
            root.put("links", la)
            val ca = JSONArray()
            candidates.forEach { c ->
                ca.put(JSONObject().put("id", c.id).put("chatId", c.chatId)
                    .put("ts", c.ts).put("status", c.status).put("attempts", c.attempts))
            }
            root.put("candidates", ca)
            root.put("profile", profile)
            file().writeText(root.toString(2))
        } catch (e: Exception) {
            // 写入失败忽略
        }
    }

    // ── 候选队列（持久化、失败重试）──
    @Synchronized fun enqueueCandidate(chatId: String) {
        // Each call adds a new pending candidate with zero attempts; duplicates for the same
        // chatId are not merged.
        ensure(); candidates.add(Candidate(cseq++, chatId, System.currentTimeMillis(), "pending", 0)); persist()
    }
    @Synchronized fun pendingCount(): Int { ensure(); return candidates.count { it.status == "pending" } }
    /** 待处理候选尝试次数 +1，超限的直接移除；返回剩余可提取条数 */
    @Synchronized fun attemptTick(): Int {
        ensure()
        // Every pending candidate gets one more attempt. One at 2 attempts reaches 3
        // (MAX_ATTEMPTS) and is removed. ps still holds it, so the count below excludes it by
        // re-checking attempts.
        val ps = candidates.filter { it.status == "pending" }
        ps.forEach { it.attempts++ }
        candidates.removeAll { it.status == "pending" && it.attempts >= MAX_ATTEMPTS }
        persist()
        return ps.count { it.attempts < MAX_ATTEMPTS }
    }
    /** 提取本轮失败：已达上限的 processing 候选移除，其余 processing 还原 pending */
    @Synchronized fun failProcessing(err: String) {
        ensure()
        // Only processing candidates are touched: those at the limit go, the rest return to
        // pending for another try.
        candidates.removeAll { it.status == "processing" && it.attempts >= MAX_ATTEMPTS }
        candidates.forEach { if (it.status == "processing") it.status = "pending" }
        persist()
    }
    /** 清空全部候选 */
    @Synchronized fun clearCandidates() { ensure(); candidates.clear(); persist() }

    // ── 多阶段提取（输入=档案 markdown + 已有记忆；输出=增删改 patch + 档案更新）──
    @Synchronized fun extractionWindow(transcript: String): String {
        ensure()
        val sb = StringBuilder()
        // Builds the model input: up to 40 memories in list order with content cut to 80
        // characters, the profile cut to 500, then the transcript unchanged.
        sb.append("【已有记忆】\n")
        if (list.isEmpty()) sb.append("(空)\n")
        else list.take(40).forEach { sb.append("#${it.id} ${it.title}：${it.content.take(80)}\n") }
        if (profile.isNotBlank()) {
            sb.append("\n【用户档案】\n"); sb.append(profile.take(500)); sb.append("\n")
        }
        sb.append("\n【对话】\n"); sb.append(transcript)
        return sb.toString()
    }

    @Synchronized fun applyExtraction(raw: String): String {
        ensure()
        // If no JSON object is found, the whole batch of pending and processing candidates is
        // dropped without retry, and the empty string is returned.
        val o = parseJsonObj(raw) ?: run {
            // 解析失败：丢弃本批候选不重试
            candidates.removeAll { it.status == "pending" || it.status == "processing" }
            persist(); return ""
        }
        var nNew = 0; var nUpd = 0; var nMerge = 0; var nLink = 0
        // 新增
        o.optJSONArray("new")?.let { ar ->
            for (i in 0 until ar.length()) {
                val it = ar.optJSONObject(i) ?: continue
                // Content is trimmed and capped at 300 characters; an exact duplicate of existing
                // content is skipped, and a blank title becomes the first 24 characters of the
                // content.
                val c = it.optString("content").trim().take(300)
                if (c.isBlank() || list.any { it.content == c }) continue
                val m = Memory(seq++, it.optString("title").ifBlank { c.take(24) }, c,
                    it.optString("category", "事实"), it.optInt("importance", 3).coerceIn(1, 5),
                    0.8f, "auto_extract", it.optString("folder"), false,
                    System.currentTimeMillis(), System.currentTimeMillis())
                list.add(m); nNew++
                // 关联到具名主体
                val linkTo = it.optString("linkTo")
                if (linkTo.isNotBlank()) {
                    // linkTo matches a title exactly or any content substring, taking the last
                    // match. The new memory is already in the list and may match itself, hence the
                    // id check. The link runs from the matched memory to the new one.
                    val t = list.lastOrNull { x -> x.title == linkTo || x.content.contains(linkTo) }
                    if (t != null && t.id != m.id) links.add(Link(t.id, m.id, "相关", 0.7f, "自动关联"))
                }
            }
        }
        // 更新
        o.optJSONArray("update")?.let { ar ->
            for (i in 0 until ar.length()) {
                val it = ar.optJSONObject(i) ?: continue
                // Matches the first memory whose title equals matchTitle exactly. Only content,
                // importance and credibility change; a missing content field keeps the old text.
                val m = list.firstOrNull { it2 -> it2.title == it.optString("matchTitle") } ?: continue
                val idx = list.indexOf(m)
                list[idx] = m.copy(
                    content = it.optString("content", m.content).take(300),
                    importance = it.optInt("importance", m.importance).coerceIn(1, 5),
                    credibility = (m.credibility + 0.05f).coerceAtMost(1f)
                ); nUpd++
            }
        }
        // 合并
        o.optJSONArray("merge")?.let { ar ->
            for (i in 0 until ar.length()) {
                val it = ar.optJSONObject(i) ?: continue
                // Merging needs both titles to resolve to different memories. Example: keep "x"
                // and drop "y" become "x；y", cut to 300 characters. The dropped memory's links are
                // deleted, not moved to keep.
                val keep = list.firstOrNull { it2 -> it2.title == it.optString("keepTitle") } ?: continue
                val drop = list.firstOrNull { it2 -> it2.title == it.optString("dropTitle") } ?: continue
                if (keep.id == drop.id) continue
                val idx = list.indexOf(keep)
                list[idx] = keep.copy(content = (keep.content + "；" + drop.content).take(300),
                    credibility = (keep.credibility + 0.05f).coerceAtMost(1f))
                links.removeAll { it2 -> it2.sourceId == drop.id || it2.targetId == drop.id }
                list.removeAll { it2 -> it2.id == drop.id }; nMerge++
            }
        }
        // 关联
        o.optJSONArray("links")?.let { ar ->
            for (i in 0 until ar.length()) {
                val it = ar.optJSONObject(i) ?: continue
                val ma = list.firstOrNull { it2 -> it2.title == it.optString("a") } ?: continue
                val mb = list.firstOrNull { it2 -> it2.title == it.optString("b") } ?: continue
                if (ma.id == mb.id) continue
                // A link in either direction between the two memories counts as a duplicate; new
                // links always get weight 0.7.
                val exists = links.any { x -> (x.sourceId == ma.id && x.targetId == mb.id) ||
                    (x.sourceId == mb.id && x.targetId == ma.id) }
                if (exists) continue
                links.add(Link(ma.id, mb.id, it.optString("type", "相关"), 0.7f, it.optString("desc")))
                nLink++
            }
        }
        // 档案
        val p = o.optString("profile", "")
        // A blank or missing profile leaves the old one in place; a new one is capped at 2000
        // characters.
        if (p.isNotBlank()) profile = p.take(2000)
        // 候选归档
        candidates.removeAll { it.status == "pending" || it.status == "processing" }
        persist()
        // Summarises the counts, e.g. "新增2 / 连接1". An empty patch {} returns the empty string.
        return buildString {
            val parts = ArrayList<String>()
            if (nNew > 0) parts += "新增$nNew"
            if (nUpd > 0) parts += "更新$nUpd"
            if (nMerge > 0) parts += "合并$nMerge"
            if (nLink > 0) parts += "连接$nLink"
            if (p.isNotBlank()) parts += "档案已刷新"
            append(parts.joinToString(" / "))
        }
    }

    /**
     * Shared retry limit for attemptTick and failProcessing.
     */
    const val MAX_ATTEMPTS = 3
    const val BATCH = 5

    /** 提取 prompt：输入已有记忆+档案+新对话窗口，输出增删改+档案 */
    const val EXTRACT_PROMPT = """你是长期记忆管理器。分析对话，决定要不要更新长期记忆库。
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
- importance：1=顺手记下 3=重要 5=核心设定"""

    private fun parseJsonObj(raw: String): JSONObject? = try {
        val s = raw.indexOf('{'); val e = raw.lastIndexOf('}')
        // Takes the text from the first '{' to the last '}' so surrounding model chatter is
        // ignored; s in 0..(e-1) requires both braces, with the opening one first.
        if (s in 0..(e - 1)) JSONObject(raw.substring(s, e + 1)) else null
    } catch (ex: Exception) {
        null
    }

    @Synchronized fun add(content: String, category: String, importance: Int,
                          title: String = "", folder: String = "", source: String = "manual",
                          linkedId: Long = 0): String {
        ensure()
        // Applies the same trimming, 300-character cap and exact-duplicate check as
        // applyExtraction, and reports the outcome as a user-facing string.
        val c = content.trim().take(300)
        if (c.isEmpty()) return "出错：content 为空"
        if (list.any { it.content == c }) return "已经记过了：$c"
        val id = seq++
        list.add(Memory(id, title.ifBlank { c.take(24) }, c, category,
            importance.coerceIn(1, 5), 0.8f, source, folder, false,
            System.currentTimeMillis(), System.currentTimeMillis()))
        // 指定关联主体 | 或同文件夹最新一条
        val target = when {
            // An existing linkedId wins. Otherwise the newest other memory in the same folder
            // (highest id) is chosen. With no folder there is no link.
            linkedId > 0 && list.any { it.id == linkedId } -> linkedId
            folder.isNotBlank() -> list.filter { it.folder == folder && it.id != id }.maxByOrNull { it.id }?.id ?: 0L
            else -> 0L
        }
        // The link runs from the chosen subject to the new memory with type 属于.
        if (target > 0) links.add(Link(target, id, "属于", 0.7f, "同属 ${folder.ifBlank { "相关" }}"))
        persist()
        return "已记住（$category${if (target > 0) "，已链入图谱" else ""}）：$c"
    }

    /** 选出高优记忆注入系统提示（先按固定+重要度+最近使用选种子，再沿图谱扩散，不足按重要度补齐） */
    @Synchronized fun forInjection(limit: Int = 20): List<Memory> {
        ensure()
        // Seeds are the top 4 memories: pinned first, then higher importance, then most recently
        // used.
        val seeds = list.sortedWith(
            compareByDescending<Memory> { it.pinned }
                .thenByDescending { it.importance }
                .thenByDescending { it.lastUsedAt }
        ).take(4)
        // LinkedHashSet keeps the seeds first in output order and ignores ids that are added
        // again.
        val chosen = LinkedHashSet<Long>(seeds.map { it.id })
        // 沿图谱扩散一层
        seeds.forEach { s ->
            links.filter { it.sourceId == s.id || it.targetId == s.id }
                .sortedByDescending { it.weight }.take(3).forEach {
                    // For each seed, up to 3 of its heaviest links are followed one hop. Ends
                    // pointing at deleted memories are skipped.
                    val other = if (it.sourceId == s.id) it.targetId else it.sourceId
                    if (list.any { m -> m.id == other }) chosen.add(other)
                }
        }
        // Fills the remaining slots by importance; the sort is stable, so ties keep list order.
        if (chosen.size < limit) list.sortedByDescending { it.importance }.forEach { if (chosen.size < limit) chosen.add(it.id) }
        val now = System.currentTimeMillis()
        // Returned memories get lastUsedAt = now, which favours them as seeds among equals on the
        // next call.
        return chosen.take(limit).mapNotNull { id ->
            list.firstOrNull { it.id == id }?.also { it.lastUsedAt = now }
        }
    }

    /** 注入提示块：用户档案（常驻上下文）+ 高优固定记忆列表 */
    fun promptBlock(): String {
        // forInjection is synchronized and calls ensure(), so profile is loaded before it is read
        // below.
        val mem = forInjection(20)
        if (mem.isEmpty() && profile.isBlank()) return ""
        return buildString {
            // Here the profile is cut to 600 characters, less than the 2000 stored.
            if (profile.isNotBlank()) append("\n【用户档案】").append(profile.take(600)).append("\n")
            if (mem.isNotEmpty()) {
                append("\n【长期记忆·图谱】用户定过的事（带关系，改动剧情时都要尊重）：\n")
                mem.forEach { m ->
                    append("#${m.id} [${m.category}] ${m.content}")
                    if (m.folder.isNotBlank()) append(" ⟨${m.folder}⟩")
                    append("\n")
                    // Shows up to 3 links per memory in stored order, skipping those whose other
                    // end no longer exists.
                    links.filter { it.sourceId == m.id || it.targetId == m.id }.take(3).forEach { l ->
                        val oid = if (l.sourceId == m.id) l.targetId else l.sourceId
                        list.firstOrNull { it.id == oid }?.let {
                            append("  ↳ ${l.type} → #$oid：${it.content.take(60)}\n")
                        }
                    }
                }
            }
        }
    }

    /** 用户档案 markdown（只读） */
    fun profileDoc(): String { ensure(); return profile }

    @Synchronized fun all(): List<Memory> { ensure(); return list.toList() }
    @Synchronized fun allLinks(): List<Link> { ensure(); return links.toList() }
    @Synchronized fun remove(id: Long): Boolean {
        // Links touching the id are removed either way; the file is rewritten only if a memory was
        // actually removed.
        ensure(); val n = list.removeAll { it.id == id }
        links.removeAll { it.sourceId == id || it.targetId == id }
        if (n) persist(); return n
    }
    @Synchronized fun togglePin(id: Long): Boolean {
        // Returns false for an unknown id; otherwise it flips pinned via copy and saves.
        ensure(); val i = list.indexOfFirst { it.id == id }; if (i < 0) return false
        val m = list[i]; list[i] = m.copy(pinned = !m.pinned); persist(); return true
    }
    /**
     * Wipes memories, links, candidates and profile, but seq and cseq keep counting.
     */
    @Synchronized fun clearAll() { ensure(); list.clear(); links.clear(); candidates.clear(); profile = ""; persist() }
    @Synchronized fun contents(): List<String> { ensure(); return list.map { it.content } }
    /**
     * Formats each link from this memory's side as "→ #id type：title", or "#id(已删)" when the other
     * memory is gone.
     */
    fun linksOf(id: Long): List<String> = links.filter { it.sourceId == id || it.targetId == id }.map {
        val oid = if (it.sourceId == id) it.targetId else it.sourceId
        val m = list.firstOrNull { x -> x.id == oid }
        m?.let { mm -> "→ #${oid} ${it.type}：${mm.title}" } ?: "#${oid}(已删)"
    }

    /** 从模型输出中取出 JSON 数组，保留 content 非空的对象 */
    fun parseExtracted(raw: String): List<JSONObject> = try {
        // Takes the text from the first '[' to the last ']'. No brackets, or a parse failure, give
        // an empty list; objects with blank content are dropped.
        val s = raw.indexOf('['); val e = raw.lastIndexOf(']')
        if (s >= 0 && e > s) {
            val arr = JSONArray(raw.substring(s, e + 1))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("content").isNotBlank() }
        } else emptyList()
    } catch (ex: Exception) {
        emptyList()
    }
}
