/*
 * Keeps keyword-triggered setting cards in the app's private SharedPreferences as one JSON array
 * of objects, each with a "keys" string and a "content" string. Every write path reads or builds
 * the whole entry list and rewrites the array, and list re-parses it on each call with no
 * in-memory cache. promptBlock is the read side, picking entries whose keywords occur in the
 * user's text.
 */
package com.zalvebex.storyagent

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 非永远在线的设定卡——用户消息里出现关键词才注入。
 */
object WorldBook {

    private const val PREF = "story_agent_wb"
    private const val KEY = "entries"

    /**
     * Keys come already split and trimmed, and list drops any entry with no keys or blank content.
     */
    data class Entry(val keys: List<String>, val content: String)

    fun list(ctx: Context?): List<Entry> {
        /**
         * Falls back to ProjectIo.APP; with neither context available the book reads as empty.
         */
        val c = ctx ?: ProjectIo.APP ?: return emptyList()
        /**
         * Any parse failure, such as malformed stored JSON, yields an empty list rather than
         * throwing.
         */
        return try {
            val raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                // For example "龙, 城堡、魔法" becomes [龙, 城堡, 魔法]; a key containing a space is split
                // into two keys.
                val ks = o.optString("keys").split(",", "，", " ", "、")
                    .map { s -> s.trim() }.filter { s -> s.isNotBlank() }
                if (ks.isEmpty() || o.optString("content").isBlank()) return@mapNotNull null
                Entry(ks, o.optString("content"))
            }
        } catch (e: Exception) { emptyList() }
    }

    fun add(ctx: Context?, keys: String, content: String): String {
        val c = ctx ?: ProjectIo.APP ?: return "缺少上下文，加不了"
        if (keys.isBlank() || content.isBlank()) return "keys / content 不能为空"
        val ks = parseKeys(keys)
        if (ks.isEmpty()) return "至少要有一个关键词"
        // Read-modify-write of the full list, so concurrent adds can overwrite each other.
        val cur = list(c).toMutableList()
        cur.add(Entry(ks, content.trim()))
        return try {
            val arr = JSONArray()
            // Keys are joined with 、, which is itself a separator, so list splits them back the
            // same way.
            cur.forEach { e ->
                arr.put(JSONObject().put("keys", e.keys.joinToString("、")).put("content", e.content))
            }
            // apply() persists asynchronously, so the success text does not confirm the disk
            // write.
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
            "已进世界书（共 ${cur.size} 条）：关键词 ${ks.joinToString("、")}"
        } catch (e: Exception) { "写入失败：${e.message ?: "未知"}" }
    }

    /** 删除某关键词对应的整条 entry */
    fun remove(ctx: Context?, keyword: String): String {
        val c = ctx ?: ProjectIo.APP ?: return "缺少上下文"
        // Exact match against any single key removes the whole entry; with no match the list is
        // rewritten unchanged.
        val cur = list(c).filterNot { it.keys.any { k -> k == keyword } }
        return try {
            val arr = JSONArray()
            cur.forEach { e ->
                arr.put(JSONObject().put("keys", e.keys.joinToString("、")).put("content", e.content))
            }
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
            "已删掉关键词「$keyword」那条（还剩 ${cur.size} 条）"
        } catch (e: Exception) { "删除失败：${e.message ?: "未知"}" }
    }

    /** 用一个完整 entries 列表替换世界书 */
    fun replaceAll(ctx: Context?, entries: List<Entry>): String {
        val c = ctx ?: ProjectIo.APP ?: return "缺少上下文"
        return try {
            val arr = JSONArray()
            entries.forEach { e ->
                arr.put(JSONObject().put("keys", e.keys.joinToString("、")).put("content", e.content))
            }
            c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
            "世界书已更新（共 ${entries.size} 条）"
        } catch (e: Exception) { "写入失败：${e.message ?: "未知"}" }
    }

    fun parseKeys(s: String): List<String> =
        s.split(",", "，", " ", "、").map { it.trim() }.filter { it.isNotBlank() }

    /**
     * 给 prompt 拼命中关键词的设定卡。
     * userText 为空时：返回前 2 条设定（兜底）
     */
    fun promptBlock(userText: String?): String {
        // Passes null, so this relies on ProjectIo.APP being set.
        val all = list(null)
        if (all.isEmpty()) return ""
        val text = userText.orEmpty()
        // Matching is case-sensitive substring containment, so key "龙" also hits "龙王".
        val hit = if (text.isBlank()) all.take(2)
                  else all.filter { e -> e.keys.any { k -> text.contains(k) } }
        if (hit.isEmpty()) return ""
        // Output is capped at 6 entries and 300 characters of content each.
        return "\n【设定卡（命中关键词才带）】\n" +
            hit.take(6).joinToString("\n") { "· ${it.content.take(300)}" } + "\n"
    }
}
