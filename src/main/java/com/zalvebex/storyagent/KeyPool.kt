/*
 * Keeps a pool of API keys as one JSON array string in app SharedPreferences, with the rotation
 * index and the multi-key switch stored beside it. Every change reads the whole list with load,
 * maps or filters it, and writes it all back with save. nextKey and peekKey choose among enabled
 * keys that match the current AiConfig.baseUrl or have no base URL, ordered by status. They fall
 * back to AiConfig.apiKey when the pool is off or has no candidates. noteSuccess and noteFailure
 * record the outcome of each call back into the pool.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object KeyPool {
    private const val PREF = "story_agent_ai"
    private const val K_POOL = "apiKeyPool"
    private const val K_INDEX = "currentKeyIndex"
    private const val K_MULTI = "useMultipleApiKeys"
    /**
     * Only candidateCount, nextKey and peekKey hold this lock; the other mutators run without it.
     */
    private val lock = Any()   // 多批并发抽 Key 用，防并发拿到同一把

    /**
     * When ProjectIo.APP is null, reads return their defaults and edit writes nothing.
     */
    private fun sp() = ProjectIo.APP?.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun edit(block: (SharedPreferences.Editor) -> Unit) { sp()?.edit()?.apply { block(this) }?.apply() }

    fun load(): MutableList<ApiKeyInfo> {
        // Stored JSON that fails to parse gives an empty pool instead of an exception.
        val arr = try { JSONArray(sp()?.getString(K_POOL, "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<ApiKeyInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries that are not objects are skipped, a missing id becomes the array position as
            // text, and an unknown status name becomes UNTESTED.
            out += ApiKeyInfo(
                id = o.optString("", "" + i),
                key = o.optString("key"),
                name = o.optString("name"),
                isEnabled = o.optBoolean("isEnabled", true),
                status = try { KeyStatus.valueOf(o.optString("availabilityStatus", KeyStatus.UNTESTED.name)) } catch (e: Exception) { KeyStatus.UNTESTED },
                usageCount = o.optLong("usageCount", 0),
                lastUsed = o.optLong("lastUsed", 0),
                errorCount = o.optLong("errorCount", 0),
                baseUrl = o.optString("baseUrl", "")
            )
        }
        return out
    }

    fun save(list: List<ApiKeyInfo>) {
        val arr = JSONArray()
        list.forEach { k ->
            arr.put(JSONObject().put("", k.id).put("key", k.key).put("name", k.name)
                .put("isEnabled", k.isEnabled).put("availabilityStatus", k.status.name)
                .put("usageCount", k.usageCount).put("lastUsed", k.lastUsed)
                .put("errorCount", k.errorCount).put("baseUrl", k.baseUrl))
        }
        edit { it.putString(K_POOL, arr.toString()) }
    }

    var useMulti: Boolean
        get() = sp()?.getBoolean(K_MULTI, true) ?: true        // 默认开：多 Key 池抽取
        set(v) = edit { it.putBoolean(K_MULTI, v) }

    // 只参与「当前模型方」（未记模型方的 Key 也参与）
    private fun enabledForThisHost(): List<ApiKeyInfo> {
        // A key with a blank baseUrl matches every host; otherwise the match is exact, so a
        // trailing slash on either side stops it from matching.
        val cur = AiConfig.baseUrl.trim().trimEnd()
        return load().filter { it.isEnabled }
            .filter { it.baseUrl.isBlank() || it.baseUrl == cur }
    }

    /** 把默认 Key 编进池子。幂等（按 id 或 key 去重）。 */
    fun seedDefault(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val nv = "https://integrate.api.nvidia.com/v1"
        val ms = listOf(
            Triple("k_user_1", "", "NVIDIA ①"), Triple("k_user_2", "", "NVIDIA ②"),
            Triple("k_user_3", "", "NVIDIA ③"), Triple("k_user_4", "", "NVIDIA ④"),
            Triple("k_user_5", "", "NVIDIA ⑤"), Triple("k_user_6", "", "NVIDIA ⑥"),
            Triple("k_user_7", "", "NVIDIA ⑦"), Triple("k_user_8", "", "NVIDIA ⑧"),
            Triple("k_user_9", "", "NVIDIA ⑨"), Triple("k_user_10", "", "NVIDIA ⑩"))
        val cur = load()
        var changed = false
        (ms).forEach { (id, key, name) ->
            if (cur.none { it.id == id || it.key.trim() == key.trim() }) {
                cur += ApiKeyInfo(id, key, name, baseUrl = nv); changed = true
            }
        }
        if (changed) save(cur)
        // The switch is written only when it has never been set, so a user's choice to turn it off
        // survives reseeding.
        if (!sp.contains(K_MULTI)) sp.edit().putBoolean(K_MULTI, true).apply()
    }

    private var index: Int
        get() = sp()?.getInt(K_INDEX, 0) ?: 0
        set(v) = edit { it.putInt(K_INDEX, v) }

    /**
     * Returns an empty string for a blank or duplicate key; otherwise it returns a message. The
     * new id is the current time in milliseconds.
     */
    fun add(key: String, name: String = ""): String {
        val k = key.trim()
        if (k.isBlank()) return ""
        val cur = load()
        if (cur.any { it.key.trim() == k }) return ""
        cur += ApiKeyInfo("" + System.currentTimeMillis(), k, name.trim(),
            baseUrl = AiConfig.baseUrl.trim().trimEnd())    // 记下当前模型方，避免串方
        save(cur); return "已加进池子（共 ${cur.size}"
    }
    fun remove(id: String) = save(load().filterNot { it.id == id })
    fun setEnabled(id: String, on: Boolean) = save(load().map { if (it.id == id) it.copy(isEnabled = on) else it })
    fun rename(id: String, name: String) = save(load().map { if (it.id == id) it.copy(name = name) else it })
    fun setStatus(id: String, st: KeyStatus) = save(load().map { if (it.id == id) it.copy(status = st) else it })
    /**
     * Resets status and error count only; usage counts and enabled flags stay as they are.
     */
    fun clearMarks() = save(load().map { it.copy(status = KeyStatus.UNTESTED, errorCount = 0) })
    fun enableAll() = save(load().map { it.copy(isEnabled = true) })

    fun count(): Int = load().size

    // 抽 Key 的候选：启用 + 只本模型方（按状态把好的靠前）
    private fun candidatesSorted(): List<ApiKeyInfo> =
        enabledForThisHost()
            .sortedBy { k -> when (k.status) {
                KeyStatus.AVAILABLE -> 0
                KeyStatus.UNTESTED -> 1
                KeyStatus.UNAVAILABLE -> 2   // 已掉的最后兜底
            } }

    /** 当前重试池里可用的 Key 数（多 Key 池）。 */
    fun candidateCount(): Int = synchronized(lock) {
        if (!useMulti) return if (AiConfig.apiKey.isBlank()) 0 else 1
        val cand = candidatesSorted()
        // With no pool candidates, a non-blank fallback key counts as one.
        if (cand.isEmpty()) if (AiConfig.apiKey.isBlank()) 0 else 1 else cand.size
    }

    /** 在按状态排好的候选里轮转一把（记次数 / 最近使用）；内部持锁。 */
    fun nextKey(): String = synchronized(lock) {
        // The pool path is also taken when the pool is off but there is no fallback key.
        if (useMulti || AiConfig.apiKey.isBlank()) {
            val list = load()
            val candidates = candidatesSorted()
            if (candidates.isEmpty()) {
                if (AiConfig.apiKey.isBlank()) error("密钥池是空的，也没有兜底 Key：去设置里加一把 Key")
                return AiConfig.apiKey.trim()     // 池空：兜底老 Key
            }
            // The double modulo keeps a stale or negative stored index in range: index 7 with 3
            // candidates gives start 1, and -1 gives 2.
            val start = ((index % candidates.size) + candidates.size) % candidates.size
            val sel = candidates[start]
            // The index is a position in the sorted list, so a status change between calls can
            // shift which key it lands on.
            index = (start + 1) % candidates.size
            save(list.map { if (it.id == sel.id) it.copy(usageCount = it.usageCount + 1, lastUsed = System.currentTimeMillis()) else it })
            return sel.key
        }
        AiConfig.apiKey.trim()                      // 池关：只用老 Key
    }

    /** 预览下一把会用哪把 Key，但不轮转/不记次数。内部持锁读。 */
    fun peekKey(): String = synchronized(lock) {
        if (!useMulti) return AiConfig.apiKey.trim()
        val candidates = candidatesSorted()
        if (candidates.isEmpty()) return AiConfig.apiKey.trim()
        // This uses the same arithmetic as nextKey but writes nothing, so it matches the next
        // nextKey only if the pool is unchanged in between.
        val idx = ((index % candidates.size) + candidates.size) % candidates.size
        return candidates[idx].key
    }

    /** 标记某把 Key 刚失败一次（累计 errorCount）。 */
    fun noteFailure(key: String) {
        val k = key.trim()
        // Every entry with the same trimmed key is counted, and status is left unchanged;
        // UNAVAILABLE is set only through setStatus.
        save(load().map { if (it.key.trim() == k) it.copy(errorCount = it.errorCount + 1) else it })
    }

    /** 标记某把 Key 刚成功用过一次：把它恢复为 AVAILABLE，并清零 errorCount。 */
    fun noteSuccess(key: String) {
        val k = key.trim()
        save(load().map { if (it.key.trim() == k) it.copy(status = KeyStatus.AVAILABLE, errorCount = 0) else it })
    }
}
