/*
 * Keeps chat sessions as one JSON file per id in a fixed sessions directory. save writes the
 * display messages ("ui") and the model messages ("api") together with a title and a timestamp.
 * load reads the same keys back, and list gives light metadata for every file. titleOf builds the
 * title that callers pass to save. It keeps a cache in the object, so calls that share it also
 * share the cached title.
 */
package com.zalvebex.storyagent

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SessionStore {

    private fun dir(): File =
        File(ProjectIo.APP?.filesDir ?: File("/data/user/0/com.zalvebex.storyagent/files"), "sessions").apply { if (!exists()) mkdirs() }

    private fun fileOf(id: String): File = File(dir(), "$id.json")

    /**
     * Any failure while listing yields an empty list, never an exception.
     */
    fun list(): List<Meta> {
        return try {
            val f = dir()
            val files = f.listFiles()?.filter { it.isFile && it.name.endsWith(".json") } ?: emptyList()
            files.map {
                // An unreadable file still shows up. It gets the default title, the file's
                // modification time and zero turns.
                val o = try { JSONObject(it.readText()) } catch (_: Exception) { JSONObject() }
                Meta(
                    id = it.name.removeSuffix(".json"),
                    title = o.optString("title", "未命名"),
                    updated = o.optLong("updated", it.lastModified()),
                    turns = o.optJSONArray("ui")?.length() ?: 0
                )
            }.sortedByDescending { it.updated }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Overwrites the whole file each time. Errors are only printed, so callers never learn that a
     * write failed.
     */
    fun save(id: String, title: String, ui: List<UiMsg>, api: List<ChatMsg>) {
        try {
            val root = JSONObject()
            root.put("title", title)
            root.put("updated", System.currentTimeMillis())
            val u = JSONArray()
            ui.forEach { m ->
                val steps = JSONArray()
                m.steps.forEach { s ->
                    steps.put(JSONObject().put("name", s.name).put("args", s.args).put("result", s.result))
                }
                u.put(
                    JSONObject().put("role", m.role).put("content", m.content)
                        .put("reasoning", m.reasoning).put("steps", steps).put("imgs", m.imageCount)
                )
            }
            root.put("ui", u)
            val a = JSONArray()
            // system 消息不保存
            api.filter { it.role != "system" }.forEach { m ->
                val tcs = JSONArray()
                m.toolCalls.forEach { tc ->
                    tcs.put(JSONObject().put("id", tc.id).put("name", tc.name).put("args", tc.args))
                }
                a.put(
                    JSONObject().put("role", m.role).put("content", m.content)
                        .put("reasoning", m.reasoning).put("tcs", tcs)
                        .put("toolCallId", m.toolCallId ?: "")
                        .put("name", m.name ?: "")
                )
            }
            root.put("api", a)
            fileOf(id).writeText(root.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed. Otherwise it returns the ui list,
     * the api list and the title.
     */
    fun load(id: String): Triple<List<UiMsg>, List<ChatMsg>, String>? {
        val f = fileOf(id)
        if (!f.exists()) return null
        return try {
            val o = JSONObject(f.readText())
            val ui = mutableListOf<UiMsg>()
            val arr = o.optJSONArray("ui")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped rather than failing the whole load.
                    val m = arr.optJSONObject(i) ?: continue
                    val steps = mutableListOf<ToolStep>()
                    val sa = m.optJSONArray("steps")
                    if (sa != null) {
                        for (k in 0 until sa.length()) {
                            val so = sa.optJSONObject(k) ?: continue
                            // Every restored step is built with a fixed true flag, whatever it
                            // held when saved.
                            steps.add(ToolStep(so.optString("name"), so.optString("args"), so.optString("result"), true))
                        }
                    }
                    ui.add(UiMsg(m.optString("role"), m.optString("content"), m.optString("reasoning"), steps, m.optInt("imgs", 0)))
                }
            }
            val api = mutableListOf<ChatMsg>()
            val arr1 = o.optJSONArray("api")
            if (arr1 != null) {
                for (i in 0 until arr1.length()) {
                    val m = arr1.optJSONObject(i) ?: continue
                    val tcs = mutableListOf<ToolCall>()
                    var hasToolCalls = false
                    val ta = m.optJSONArray("tcs")
                    if (ta != null) {
                        for (k in 0 until ta.length()) {
                            val to = ta.optJSONObject(k) ?: continue
                            tcs.add(ToolCall(to.optString("id"), to.optString("name"), to.optString("args")))
                        }
                        // This counts raw array entries, so an array whose items are all
                        // non-objects still counts as having tool calls.
                        hasToolCalls = ta.length() > 0
                    }
                    val content = m.optString("content")
                    // 跳过既无内容也无工具调用的助手消息
                    if (m.optString("role") == "assistant" && content.isBlank() && !hasToolCalls) continue
                    api.add(
                        ChatMsg(
                            m.optString("role"), content, m.optString("reasoning"), tcs,
                            m.optString("toolCallId").ifBlank { null },
                            m.optString("name").ifBlank { null }
                        )
                    )
                }
            }
            Triple(ui, api, o.optString("title", "未命名"))
        } catch (_: Exception) { null }
    }

    /**
     * Returns false both when the file does not exist and when deletion throws.
     */
    fun delete(id: String): Boolean = try { fileOf(id).delete() } catch (_: Exception) { false }

    // 取第一条用户消息作为会话标题，按用户消息数缓存
    private var cachedTitle: String = ""
    private var cachedUserCount = -1

    /**
     * The cache is keyed only on the number of user messages. Any list with the same count gets
     * the earlier title, as long as that title is not blank.
     */
    fun titleOf(ui: List<UiMsg>): String {
        val count = ui.count { it.role == "user" }
        if (count == cachedUserCount && cachedTitle.isNotBlank()) return cachedTitle
        // If there is no user message, the title falls back to "新对话", and that result is cached
        // for count 0.
        val firstUser = ui.firstOrNull { it.role == "user" }?.content ?: "新对话"
        // Newlines become spaces and the text is cut to 16 characters. A 40-character question
        // keeps only its first 16.
        val trimmed = firstUser.replace("\n", " ").take(16)
        cachedTitle = trimmed
        cachedUserCount = count
        return trimmed
    }

    data class Meta(val id: String, val title: String, val updated: Long, val turns: Int)
}
