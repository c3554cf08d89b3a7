/*
 * Holds one interactive story as a shared, insertion-ordered node map plus a style note, and moves
 * it between memory, JSON text, a project directory and a zip archive. fromJson and toJson convert
 * single nodes, and projectJson wraps every node in a root document with meta and a deduplicated
 * asset list. saveToDir and exportZip write that document out, while loadJsonFile, loadJsonText
 * and importZip replace the map from disk or text. validate and summary only read the map, so they
 * reflect whatever the last load or edit left in it.
 */
package com.zalvebex.storyagent

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * 互动故事项目：内存中的节点图，zalvebex-story-v2 格式的 JSON 读写、
 * zip 导入导出与存盘前校验。
 */
object StoryProject {

    /**
     * target is a node id; validate reports any target that is not a key of nodes.
     */
    data class Option(val text: String, val target: String)

    /**
     * Immutable, so an edit means putting a new copy into nodes under the same id; sentenceImages
     * lines up with sentences by index, and toJson pads the shorter list with empty strings.
     */
    data class Node(
        val id: String,
        val title: String,
        val type: String = "story",            // story / choice / branch / ending / minigame
        val image: String = "",                // 背景图（资源 key）
        val x: Float = 0f, val y: Float = 0f,  // 节点位置
        val sentences: List<String> = emptyList(),       // 台词
        val sentenceImages: List<String> = emptyList(),  // 配图（与 sentences 下标对齐）
        val options: List<Option> = emptyList(),
        val next: String? = null,
        val isEnding: Boolean = false,
        val endingTitle: String? = null,
        val miniGame: String? = null,          // 小游戏 key
        val miniGameWin: String? = null,
        val miniGameLose: String? = null,
        val code: String? = null,              // 自写代码
    )

    /**
     * Keyed by node id. Insertion order drives JSON output, summary and validation messages. A
     * loaded node whose id repeats an earlier one replaces it but keeps the earlier position.
     */
    val nodes = linkedMapOf<String, Node>()
    /**
     * Written both inside meta and at the root of projectJson, but the loaders read only the root
     * copy.
     */
    var styleNote = ""
    var lastRenameRefs = 0

    /** JSONObject → Node，解析失败返回 null。 */
    fun fromJson(o: JSONObject): Node? = try {
        // getJSONObject throws if an option entry is not an object, and the outer catch then drops
        // the whole node as null.
        val opts = mutableListOf<Option>()
        o.optJSONArray("options")?.let { a ->
            for (i in 0 until a.length()) {
                val oo = a.getJSONObject(i)
                opts.add(Option(oo.optString("text"), oo.optString("target")))
            }
        }
        // optString gives "" for a missing id, so such a node is still stored under key "" and
        // validate reports it. isNull is true for both an absent key and JSON null, so the
        // nullable fields stay null instead of becoming "".
        Node(
            id = o.optString("id"),
            title = o.optString("title"),
            type = o.optString("type", "story"),
            image = o.optString("image", ""),
            x = o.optDouble("x", 0.0).toFloat(),
            y = o.optDouble("y", 0.0).toFloat(),
            sentences = o.optJSONArray("sentences")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            sentenceImages = o.optJSONArray("sentenceImages")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            options = opts,
            next = if (o.isNull("next")) null else o.optString("next"),
            isEnding = o.optBoolean("isEnding", false),
            endingTitle = if (o.isNull("endingTitle")) null else o.optString("endingTitle"),
            miniGame = if (o.isNull("miniGame")) null else o.optString("miniGame"),
            miniGameWin = if (o.isNull("miniGameWin")) null else o.optString("miniGameWin"),
            miniGameLose = if (o.isNull("miniGameLose")) null else o.optString("miniGameLose"),
            code = if (o.isNull("code")) null else o.optString("code"),
        )
    } catch (e: Exception) { null }

    /** Node → JSONObject。 */
    fun toJson(n: Node): JSONObject {
        // First writes exactly the fields fromJson reads; the later kind/pos/bg/lines/flow block
        // is an extra layout that fromJson ignores.
        val o = JSONObject()
        o.put("id", n.id); o.put("title", n.title); o.put("type", n.type)
        o.put("image", n.image); o.put("x", n.x); o.put("y", n.y)
        o.put("sentences", JSONArray(n.sentences))
        o.put("sentenceImages", JSONArray(n.sentenceImages))
        val oa = JSONArray()
        for (op in n.options) oa.put(JSONObject().put("text", op.text).put("target", op.target))
        o.put("options", oa)
        // Null fields are omitted, not written as JSON null, and fromJson's isNull check treats
        // absence the same way, so null survives a round trip.
        n.next?.let { o.put("next", it) }
        o.put("isEnding", n.isEnding)
        n.endingTitle?.let { o.put("endingTitle", it) }
        n.miniGame?.let { o.put("miniGame", it) }
        n.miniGameWin?.let { o.put("miniGameWin", it) }
        n.miniGameLose?.let { o.put("miniGameLose", it) }
        n.code?.let { o.put("code", it) }
        // ── 额外字段：kind / pos / bg / lines / flow ──
        o.put("kind", if (n.type == "ending") "end" else n.type)
        o.put("pos", JSONObject().put("x", n.x.toDouble()).put("y", n.y.toDouble()))
        o.put("bg", n.image)
        val linesArr = JSONArray()
        // For example, 3 sentences and 1 image give 3 lines, and the last two have img "".
        val cnt = maxOf(n.sentences.size, n.sentenceImages.size)
        for (i in 0 until cnt) {
            linesArr.put(JSONObject()
                .put("text", n.sentences.getOrElse(i) { "" })
                .put("img", n.sentenceImages.getOrElse(i) { "" })
                .put("speaker", "")
                .put("sfx", "")
                .put("wait", 0))
        }
        o.put("lines", linesArr)
        val flow = JSONObject()
        // Only one route is written, chosen in the order ending, options, minigame, next, then a
        // fallback end. A node with both options and next gets a choice flow, and its next stays
        // only in the flat next field.
        if (n.isEnding) { flow.put("type", "end").put("ending", n.endingTitle ?: "") }
        else if (n.options.isNotEmpty()) {
            flow.put("type", "choice")
            val fa = JSONArray(); for (op in n.options) fa.put(JSONObject().put("text", op.text).put("next", op.target))
            flow.put("options", fa)
        } else if (n.miniGame != null) {
            // Null win or lose targets become "" here, unlike the flat fields, which are omitted.
            flow.put("type", "minigame").put("game", n.miniGame).put("win", n.miniGameWin ?: "").put("lose", n.miniGameLose ?: "")
            n.code?.let { flow.put("code", it) }
        } else if (n.next != null) { flow.put("type", "linear").put("next", n.next) }
        else flow.put("type", "end").put("ending", "")
        o.put("flow", flow)
        return o
    }

    /** 整个项目 → JSON 文本（zalvebex-story v2）。 */
    fun projectJson(): String {
        // The entry node is always "S1", the same id validate treats as the start.
        val root = JSONObject()
        root.put("schema", "https://story-format.example/schema/story-v2.json")
        root.put("format", "zalvebex-story-v2")
        root.put("version", 2)
        root.put("meta", JSONObject().put("entry", "S1").put("lang", "zh-CN")
            .put("styleNote", styleNote)
            .put("app", JSONObject().put("name", "StoryAgent").put("ver", "1.11")))
        // assets：收集所有引用的图 → 注册表（同 key 去重）
        val assets = JSONArray(); val seenRef = HashSet<String>()
        for (n in nodes.values) {
            val refs = ArrayList<String>()
            if (n.image.isNotBlank()) refs.add(n.image)
            for (img in n.sentenceImages) if (img.isNotBlank()) refs.add(img)
            // seenRef.add returns false for a key already registered, so each path appears once
            // across all nodes, in first-use order. Examples for builtin: "images/a.png" gives
            // false, "/sdcard/b.png" gives false, "bg1" gives true.
            for (r in refs) if (seenRef.add(r)) {
                // builtin：既不在 images/ 下也不是绝对路径的图
                assets.put(JSONObject().put("key", r).put("type", "image").put("path", r)
                    .put("builtin", !r.startsWith("images/") && !r.startsWith("/")))
            }
        }
        root.put("assets", assets)
        root.put("styleNote", styleNote)
        val arr = JSONArray()
        for (n in nodes.values) arr.put(toJson(n))
        root.put("nodes", arr)
        // Indented two spaces per level.
        return root.toString(2)
    }

    /** 读 JSON 文件 → 项目。 */
    fun loadJsonFile(f: File): Boolean {
        return try {
            val j = JSONObject(f.readText())
            // 没有 nodes 时不算项目文件
            if (j.optJSONArray("nodes") == null) return false
            // styleNote and nodes are replaced only after the nodes array is confirmed, so a JSON
            // file without one leaves the current project as it was. Elements that fromJson
            // rejects are skipped without error.
            styleNote = j.optString("styleNote", "")
            nodes.clear()
            val a = j.optJSONArray("nodes")
            if (a != null) for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                fromJson(o)?.let { nodes[it.id] = it }
            }
            true
        } catch (e: Exception) { false }
    }

    /** 存盘到项目目录。 */
    fun saveToDir(dir: File): Boolean {
        return try {
            if (!dir.exists()) dir.mkdirs()
            // Any exception from mkdirs or writeText turns into false; the mkdirs result itself is
            // not checked.
            File(dir, "project.json").writeText(projectJson())
            true
        } catch (e: Exception) { false }
    }

    /**
     * 导出 zip：project.json + images/ 下的所有文件。
     */
    fun exportZip(dir: File, imagesDir: File?, dest: File): Boolean {
        return try {
            // Writes a fresh project.json first, then streams that file from disk rather than
            // calling projectJson again; the Boolean from saveToDir is not used.
            saveToDir(dir)  // 写最新 project.json
            ZipOutputStream(FileOutputStream(dest)).use { zos ->
                File(dir, "project.json").takeIf { it.exists() }?.let { pj ->
                    zos.putNextEntry(ZipEntry("project.json"))
                    pj.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
                if (imagesDir != null && imagesDir.exists()) {
                    imagesDir.walkTopDown().filter { it.isFile }.forEach { img ->
                        val rel = img.relativeTo(imagesDir).path.replace(File.separatorChar, '/')
                        zos.putNextEntry(ZipEntry("images/$rel"))
                        img.inputStream().use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
            }
            true
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * 导入 zip：project.json 解到 workDir，images/ 解到 imagesDir。
     * 成功后加载 project.json。
     */
    fun importZip(zipFile: File, workDir: File, imagesDir: File?): Boolean {
        return try {
            if (!workDir.exists()) workDir.mkdirs()
            ZipInputStream(FileInputStream(zipFile)).use { zis ->
                var e = zis.nextEntry
                while (e != null) {
                    val name = e.name
                    // Any entry whose name contains ".." anywhere is skipped entirely, including a
                    // name such as "a..b.png".
                    if (!name.contains("..")) {
                        // images/ → imagesDir（保持相对路径）
                        val out = if (name.startsWith("images/") && imagesDir != null)
                            File(imagesDir, name.removePrefix("images/"))
                        else File(workDir, name)
                        if (e.isDirectory) out.mkdirs() else {
                            out.parentFile?.let { if (!it.exists()) it.mkdirs() }
                            // zis.copyTo stops at the end of the current entry; only the
                            // FileOutputStream is closed here, because zis is still needed for
                            // later entries.
                            FileOutputStream(out).use { zis.copyTo(it) }
                        }
                    }
                    e = zis.nextEntry
                }
            }
            val pj = File(workDir, "project.json")
            // The result is whatever loadJsonFile returns, so a zip without project.json returns
            // false even after its files were extracted.
            if (pj.exists()) loadJsonFile(pj) else false
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * 存盘前校验：断链、空节点、到不了的节点、缺图。
     */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        val ids = nodes.keys
        // An empty map yields this single problem, and all other checks are skipped.
        if (nodes.isEmpty()) { problems += "项目为空"; return problems }
        if (!ids.contains("S1")) problems += "缺少起始节点 S1"
        // 1. 引用断链：next / options / 胜负节点
        for (n in nodes.values) {
            if (n.id.isBlank()) problems += "存在空 ID 节点"
            for (op in n.options) if (!ids.contains(op.target)) problems += "${n.id} 的选项「${op.text}」指向不存在的节点 ${op.target}"
            n.next?.let { if (!ids.contains(it)) problems += "${n.id} 的下一节点 $it 不存在" }
            n.miniGameWin?.let { if (!ids.contains(it)) problems += "${n.id} 的胜利节点 $it 不存在" }
            n.miniGameLose?.let { if (!ids.contains(it)) problems += "${n.id} 的失败节点 $it 不存在" }
        }
        // 2. 空节点：无台词 + 无小游戏 + 非结局
        for (n in nodes.values) {
            // Options or next do not count as content, so a choice node that has options but no
            // lines is still reported.
            if (n.sentences.isEmpty() && n.miniGame == null && !n.isEnding)
                problems += "${n.id}（${n.title}）没有台词也没有小游戏，玩家到了这里没内容可看"
        }
        // 3. 可达性：从 S1 出发 BFS
        if (ids.contains("S1")) {
            // BFS follows next, options, win and lose, and queues only ids present in the map, so
            // broken links already reported in step 1 are not counted again. seen.add runs before
            // a node is queued, so each node is visited once even in cycles.
            val seen = HashSet<String>(); val q = ArrayDeque<String>()
            q.add("S1"); seen.add("S1")
            while (q.isNotEmpty()) {
                val n = nodes[q.removeFirst()] ?: continue
                n.next?.let { if (ids.contains(it) && seen.add(it)) q.add(it) }
                for (op in n.options) if (ids.contains(op.target) && seen.add(op.target)) q.add(op.target)
                n.miniGameWin?.let { if (ids.contains(it) && seen.add(it)) q.add(it) }
                n.miniGameLose?.let { if (ids.contains(it) && seen.add(it)) q.add(it) }
            }
            val unreach = ids.filter { it !in seen }
            // Counts every unreachable node but lists only the first ten in map order; for
            // example, 12 unreachable nodes give "12" followed by ten ids.
            if (unreach.isNotEmpty()) problems += "有 ${unreach.size} 个节点从起点到不了（死路）：${unreach.take(10).joinToString("、")}"
        }
        // 4. 引用的图是否存在
        for (n in nodes.values) {
            if (n.image.isNotBlank()) checkImg(n.id, n.image, "image", problems)
            // Labels are numbered from 1, so index 0 is reported as 配图1.
            n.sentenceImages.forEachIndexed { i, p -> if (p.isNotBlank()) checkImg(n.id, p, "配图${i + 1}", problems) }
        }
        return problems
    }

    /** 节点类型 → 显示名。 */
    fun typeLabel(type: String): String = when (type) {
        "story" -> "剧情"; "choice" -> "选择"; "branch" -> "分支"
        "minigame" -> "小游戏"; "ending" -> "结局"
        else -> "剧情"
    }

    /** 读 JSON 文本 → 项目。 */
    fun loadJsonText(text: String): Boolean {
        return try {
            val j = JSONObject(text)
            // Same clear-and-refill steps as loadJsonFile, but from text, and it fails only when
            // the nodes array is missing or parsing throws.
            val a = j.optJSONArray("nodes") ?: return false
            styleNote = j.optString("styleNote", "")
            nodes.clear()
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                fromJson(o)?.let { nodes[it.id] = it }
            }
            true
        } catch (e: Exception) { false }
    }
    /** 项目结构摘要，超过 maxChars 截断。 */
    fun summary(maxChars: Int = 6000): String {
        // Builds one line per node: id, type label, title, sentence count, then its routes.
        // Minigame win and lose targets are not listed.
        val sb = StringBuilder("节点数量：${nodes.size}\n")
        for (n in nodes.values) {
            sb.append(n.id).append(" [").append(typeLabel(n.type)).append("] ").append(n.title)
            if (n.sentences.isNotEmpty()) sb.append(" 台词").append(n.sentences.size).append("句")
            val routes = mutableListOf<String>()
            n.next?.let { routes += "next=$it" }
            n.options.forEach { routes += "「${it.text}」→${it.target}" }
            n.miniGame?.let { routes += "minigame=$it" }
            n.code?.let { routes += "code=${it.length}字" }
            if (n.image.isNotBlank()) routes += "img=${n.image}"
            if (routes.isNotEmpty()) sb.append("  ").append(routes.joinToString(" "))
            sb.append("\n")
        }
        var out = sb.toString()
        // The note is appended after cutting, so the result can exceed maxChars by the length of
        // the note.
        if (out.length > maxChars) out = out.take(maxChars) + "\n…（已截断，完整内容用 list_nodes / get_node 查）"
        return out
    }

    /**
     * Paths starting with "/" are checked on the file system, and library paths ("images/…",
     * "videos/…") in the shared folders. Every other path goes to ProjectIo.assetExists, and any
     * exception it throws counts as a missing image; label names the field in the message.
     */
    private fun checkImg(nodeId: String, path: String, label: String, out: MutableList<String>) {
        val f = File(path)  // 绝对路径直接查磁盘
        val ok = if (path.startsWith("/")) f.exists()
        else if (path.startsWith("images/")) Images.local(path) != null
        else if (path.startsWith("videos/")) Videos.local(path) != null
        else {
            // 相对路径：查 assets
            try { com.zalvebex.storyagent.ProjectIo.assetExists(path) } catch (_: Exception) { false }
        }
        if (!ok) out += "$nodeId 的$label 引用了不存在的图：$path"
    }
}
