/*
 * Keeps the app's active chat-model settings as mutable fields of one singleton and persists them
 * to a single private SharedPreferences file: load fills the fields, and save writes them all
 * back. Saved model profiles live separately as one JSON array string under the "profiles" key.
 * profileList parses that string, and each change path (saveProfile, deleteProfile, updateProfile,
 * installPreset, importProfilesJson) rebuilds the whole array and rewrites it. applyProfile,
 * installPreset and applyQuick copy values into the flat fields and then call save, and
 * applyEffort and applyOutputRegex read those fields. Import accepts several JSON shapes, and
 * discoverConfigFiles looks for candidate files in a fixed set of storage folders.
 */
package com.zalvebex.storyagent

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AiConfig {
    const val GLM_MODEL = ""
    const val GROUP_MODEL = "aqua/DeepSeek-V4-Flash"
    const val GROUP_NOTE = "免费模型 · 只需填群主发的 Key · 可能随时停止或临时维护，注册方法看群公告"
    const val GROUP_URL = "https://relay.example/v1"
    const val NV_KEY = ""
    const val NV_ULTRA = "nvidia/nemotron-3-ultra-550b-a55b"
    const val NV_URL = "https://integrate.api.nvidia.com/v1"
    /**
     * Name of the preferences file; profileList, saveProfile, deleteProfile and updateProfile
     * spell the same literal inline, so a rename must touch those too.
     */
    private const val PREF = "story_agent_ai"

    /**
     * Rebuilds the profile list from the stored JSON string on every call, with no caching.
     * Entries that are not objects are skipped, and a string that fails to parse as an array gives
     * an empty list instead of an exception.
     */
    fun profileList(ctx: Context): List<com.zalvebex.storyagent.AiConfig.ModelProfile> {
        val raw = ctx.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).getString("profiles", "[]") ?: "[]"
        val out = ArrayList<com.zalvebex.storyagent.AiConfig.ModelProfile>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // Absent fields fall back to blank strings, thinkingLevel "auto", maxTokens 0,
                // temperature 0.7 and ctxWindow 32000, so an entry holding only a label still
                // loads.
                out += com.zalvebex.storyagent.AiConfig.ModelProfile(o.optString(""), o.optString("label"), o.optString("baseUrl"), o.optString("apiKey"), o.optString("model"), o.optString("thinkingLevel", "auto"), o.optInt("maxTokens", 0), o.optDouble("temperature", 0.7).toFloat(), o.optInt("ctxWindow", 32000))
            }
        } catch (_: Exception) {}
        return out
    }
    
    /**
     * Snapshots the current flat settings, not arguments apart from the label, as a new profile
     * appended to the list, and marks it active.
     */
    fun saveProfile(ctx: Context, label: String) {
        val list = profileList(ctx).toMutableList()
        // The id is the current epoch time in milliseconds as text.
        val id = System.currentTimeMillis().toString()
        list += com.zalvebex.storyagent.AiConfig.ModelProfile(id, label, baseUrl, apiKey, model, thinkingLevel, maxTokens, temperature, ctxWindow)
        // Only the in-memory field changes here; curProfileId reaches storage on the next
        // save(ctx).
        curProfileId = id
        val sp = ctx.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit()
        // Writes every field under the names profileList reads back, so the two must change
        // together.
        val ja = JSONArray(); list.forEach { ja.put(JSONObject().put("", it.id).put("label", it.label).put("baseUrl", it.baseUrl).put("apiKey", it.apiKey).put("model", it.model).put("thinkingLevel", it.thinkingLevel).put("maxTokens", it.maxTokens).put("temperature", it.temperature).put("ctxWindow", it.ctxWindow)) }
        sp.putString("profiles", ja.toString()).apply()
    }
    
    /**
     * Removes the profile with this id and rewrites the list; an unknown id rewrites the list
     * unchanged. The active flat settings and curProfileId are left as they are, even when the
     * deleted profile was the active one.
     */
    fun deleteProfile(ctx: Context, id: String) {
        val list = profileList(ctx).filter { it.id != id }
        val sp = ctx.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit()
        val ja = JSONArray(); list.forEach { ja.put(JSONObject().put("", it.id).put("label", it.label).put("baseUrl", it.baseUrl).put("apiKey", it.apiKey).put("model", it.model).put("thinkingLevel", it.thinkingLevel).put("maxTokens", it.maxTokens).put("temperature", it.temperature).put("ctxWindow", it.ctxWindow)) }
        sp.putString("profiles", ja.toString()).apply()
    }
    
    /**
     * Replaces the label, address, key and model of the matching profile; copy keeps its id,
     * thinking level, token limit, temperature and window. The flat settings are not touched, so
     * editing the active profile takes effect only after it is applied again.
     */
    fun updateProfile(ctx: Context, id: String, label: String, baseUrl: String, apiKey: String, model: String) {
        val list = profileList(ctx).map {
            if (it.id == id) it.copy(label=label, baseUrl=baseUrl, apiKey=apiKey, model=model) else it
        }
        val sp = ctx.getSharedPreferences("story_agent_ai", Context.MODE_PRIVATE).edit()
        val ja = JSONArray(); list.forEach { ja.put(JSONObject().put("", it.id).put("label", it.label).put("baseUrl", it.baseUrl).put("apiKey", it.apiKey).put("model", it.model).put("thinkingLevel", it.thinkingLevel).put("maxTokens", it.maxTokens).put("temperature", it.temperature).put("ctxWindow", it.ctxWindow)) }
        sp.putString("profiles", ja.toString()).apply()
    }

    /**
     * Id of the profile last applied through applyProfile or saveProfile; applyQuick sets it blank
     * and installPreset leaves it unchanged.
     */
    var curProfileId: String = ""
    
    // 默认 = NVIDIA Ultra550B
    var baseUrl: String = "https://integrate.api.nvidia.com/v1"
    /**
     * load replaces this only when the preferences hold an apiKey entry.
     */
    var apiKey: String = ""
    var model: String = "nvidia/nemotron-3-ultra-550b-a55b"
    var temperature: Float = 0.7f
    var maxTokens: Int = 0
    var stream: Boolean = true
    var showReasoning: Boolean = true
    var injectContext: Boolean = true
    var enableTools: Boolean = true
    var autoSaveShared: Boolean = false

    var systemExtra: String = ""
    /**
     * 顶层请求参数，高阶用户用：填 JSON 对象，合并进请求体顶层。
     * 例：{"reasoning":{"effort":"high"},"thinking":{"type":"enabled"},"enable_thinking":true}
     * 不同厂商写法不同（见内置清单点选），这里是兜底自定义。
     */
    var customParams: String = ""
    /**
     * 流式时输出正则过滤：每行「正则 = 替换内容」，把输出里想去掉的变成空或别的。
     * 例：(?s)<think>.*?</think> = 空   （去掉思考块）
     *     \n{2,} = \n\n                 （去多余空行）
     * 空替换=删除匹配。
     */
    var outputRegex: String = ""
    var extraHeaders: String = ""

    // 思考/推理参数预设的 id（见 presets）
    var effortId: String = "auto"

    // 记忆注入总开关
    var autoMemory: Boolean = true
    
    // 累计 tokens 使用
    var totalPromptTokens: Long = 0
    /**
     * In this object the token totals are touched only by load and save; load defaults each to 0
     * when absent, so they carry across restarts.
     */
    var totalCompletionTokens: Long = 0
    
    // 沟通风格：纯大白话 vs 行业专业
    var beginner: Boolean = false
    // 首次启动是否已经问过小白模式
    var beginnerAsked: Boolean = false
    
    // 工具懒加载
    var lazyTools: Boolean = true
    
    // Koog 引擎开关
    var useKoog: Boolean = false
    /**
     * Passed to Thinking.apply when useManualPreset is false; stored in each profile and set by
     * presets, profiles and applyQuick.
     */
    var thinkingLevel: String = "auto"
    /**
     * Chooses the source of reasoning fields in applyEffort: true uses the preset whose id equals
     * effortId, false uses Thinking.apply with thinkingLevel.
     */
    var useManualPreset: Boolean = false
    // 已启用的技能；load 时默认 humanizer / doctor / zalvebex
    val skills: LinkedHashSet<String> = LinkedHashSet()

    // 模型上下文窗口大小
    var ctxWindow: Int = 1000000
    /**
     * Request timeout in seconds; here it is only stored and restored.
     */
    var reqTimeoutSec: Int = 180
    /**
     * 控制请求体用哪个最大输出字段：max_tokens 或 max_completion_tokens。
     */
    var maxTokenField: String = "max_tokens"  // "max_tokens" | "max_completion_tokens"

    // 内置一键预设
    fun builtinPresets(): List<Preset> = listOf(
        Preset("",
            "免费模型 · 只需填群主发的 Key · 可能随时停止或临时维护，注册方法看群公告",
            "https://relay.example/v1",
            "",
            "aqua/DeepSeek-V4-Flash", 128000, 16384, 0.7f, "auto"),
        Preset("NVIDIA Ultra550B（推荐）",
            "",
            "https://integrate.api.nvidia.com/v1",
            "",
            "nvidia/nemotron-3-ultra-550b-a55b", 1000000, 65536, 0.7f, "auto"),
        Preset("",
            "",
            "https://integrate.api.nvidia.com/v1",
            "",
            "", 128000,
            16384, 0.7f, "auto"),
        Preset("NVIDIA Super120B（快）",
            "",
            "https://integrate.api.nvidia.com/v1",
            "",
            "nvidia/nemotron-3-super-120b-a12b", 1000000, 65536, 0.7f, "auto"),
        Preset("空模板（自填/中转）",
            "地址、Key、模型自己填；连不上 NVIDIA 就填中转地址",
            "https://api.deepseek.com/v1",
            "", "deepseek-chat", 128000, 16384, 0.7f, "auto")
    )

    /**
     * Trims the model name and, for a base URL containing "nvidia" in any letter case, adds the
     * "nvidia/" vendor prefix to a name that has no slash.
     */
    fun normalizeModel(url: String, mdl: String): String {
        val m = mdl.trim()
        if (m.isEmpty()) return m
        val u = url.lowercase()
        // NVIDIA 地址下没有 vendor/ 前缀的模型名补上 nvidia/
        if (u.contains("nvidia") && !m.contains("/")) return "nvidia/$m"
        return m
    }

    /**
     * Serializes the full list and replaces the stored "profiles" string in one asynchronous
     * apply; callers pass the complete list, never a delta.
     */
    private fun writeProfiles(ctx: Context, list: List<ModelProfile>) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        val ja = JSONArray(); list.forEach { ja.put(JSONObject().put("", it.id).put("label", it.label).put("baseUrl", it.baseUrl).put("apiKey", it.apiKey).put("model", it.model).put("thinkingLevel", it.thinkingLevel).put("maxTokens", it.maxTokens).put("temperature", it.temperature).put("ctxWindow", it.ctxWindow)) }
        sp.putString("profiles", ja.toString()).apply()
    }

    // 装一键预设并建一行方案（同名方案先删掉）
    fun installPreset(ctx: Context, p: Preset, keyOverride: String = ""): String {
        // 优先用传入的 Key，其次用预设自带的；都没有就保留现有 Key
        if (keyOverride.isNotBlank()) apiKey = keyOverride.trim()
        else if (p.apiKey.isNotBlank()) apiKey = p.apiKey
        // The key was settled just above: a non-blank override wins, then a non-blank preset key,
        // otherwise the current key stays. Address, normalized model, window, token limit,
        // temperature and thinking level then overwrite the flat settings.
        baseUrl = p.baseUrl
        model = normalizeModel(p.baseUrl, p.model)
        ctxWindow = p.ctxWindow; maxTokens = p.maxTokens; temperature = p.temperature
        thinkingLevel = p.thinkingLevel
        // The flat settings are persisted first; the profile row added below is built from these
        // already-updated values.
        save(ctx)
        val label = p.label
        val list = profileList(ctx).toMutableList()
        // Matching is by label, not id, so installing the same preset twice leaves one row for it
        // instead of two.
        list.removeAll { it.label == label }
        // The new row gets a fresh millisecond id, and curProfileId is not pointed at it.
        list += ModelProfile(System.currentTimeMillis().toString(), label, baseUrl, apiKey, model, thinkingLevel, maxTokens, temperature, ctxWindow)
        writeProfiles(ctx, list)
        // The returned hint depends only on whether a key ended up set after the precedence rule
        // above.
        return if (apiKey.isBlank()) "${label}」，还需要填 API Key（群主发的那个）" else "${label}」，直接聊就行"
    }

    /** Import shareable model-profile JSON. Accepts {profiles:[...]} / a raw array /
     *  one-level {baseUrl,apiKey,model} / {models:[...]}. Missing thinkingLevel defaults to auto. */
    fun importProfilesJson(ctx: Context, text: String): String {
        // Nothing is written until every item has been read, so a JSON error anywhere lands in the
        // catch below with the stored list unchanged.
        try {
            val t = text.trim().removePrefix("")
            val items = ArrayList<org.json.JSONObject>()
            // A leading "[" means a bare array of profile objects; otherwise the text must be one
            // object.
            if (t.startsWith("[")) {
                val a = JSONArray(t); for (i in 0 until a.length()) a.optJSONObject(i)?.let { items += it }
            } else {
                val o = JSONObject(t)
                // Arrays are looked for under profiles, configs and list in that order; when none
                // exists the object itself is treated as a single profile.
                val arr = o.optJSONArray("profiles") ?: o.optJSONArray("configs") ?: o.optJSONArray("list")
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items += it }
                else items += o
            }
            if (items.isEmpty()) return "配置是空的，没解析到方案"
            // Imported profiles are appended to the existing ones without deduplication, so
            // importing the same file twice yields two copies.
            val list = profileList(ctx).toMutableList()
            var n = 0
            for (o in items) {
                // pick tries the aliases in order and stops at the first key that is present and
                // non-null, even when its value is blank: {"baseUrl":"","url":"x"} gives blank,
                // not "x".
                val b = pick(o, "baseUrl","url","apiBase","base_url","endpoint")
                val k = pick(o, "apiKey","key","token","api_key")
                val m = pick(o, "model","modelName","model_name")
                val lb0 = pick(o, "label","name","title")
                // pickInt skips aliases whose value is zero or negative:
                // {"ctx":0,"context_length":8000} gives 8000, and no usable alias gives 32000 here
                // or 16384 for the output limit.
                val cw = pickInt(o, 32000, "ctxWindow","contextWindow","context","ctx","context_length")
                val mt = pickInt(o, 16384, "maxTokens","max_tokens","maxOutput","max_output_tokens")
                // temperature is read first, then temp, then 0.7.
                val tp = o.optDouble("temperature", o.optDouble("temp", 0.7)).toFloat()
                val th = pick(o, "thinkingLevel","thinking","effort").ifBlank { "auto" }
                val models = o.optJSONArray("models")
                // A models array expands one item into one profile per non-blank model name, all
                // sharing this item's address, key and limits. The label is the item's label
                // followed by the part after the last slash, so label "Pool " with "nvidia/abc"
                // gives "Pool abc".
                if (models != null && models.length() > 0) {
                    for (i in 0 until models.length()) {
                        val mm = models.optString(i,"").trim(); if (mm.isBlank()) continue
                        // The id appends the index within the models array to the millisecond
                        // time.
                        val nm = normalizeModel(b, mm); val id = System.currentTimeMillis().toString() + "_" + i
                        list += ModelProfile(id, (if (lb0.isBlank()) "" else lb0) + nm.substringAfterLast("/"), b.ifBlank { baseUrl }, k.ifBlank { apiKey }, nm, th, mt, tp, cw); n++
                    }
                } else if (m.isNotBlank() || b.isNotBlank()) {
                    val nm = normalizeModel(b, m); val id = System.currentTimeMillis().toString() + "_" + n
                    // A missing label becomes the model name after its last slash.
                    val lb = lb0.ifBlank { nm.substringAfterLast("/") }
                    // A blank address or key falls back to the current active value, so a file
                    // that lists only model names reuses the present connection.
                    list += ModelProfile(id, lb, b.ifBlank { baseUrl }, k.ifBlank { apiKey }, nm, th, mt, tp, cw); n++
                }
            }
            // With zero usable items the stored list is left unchanged.
            if (n == 0) return "没读到可用字段（至少要 baseUrl + apiKey + model）"
            writeProfiles(ctx, list)
            return "" + n + " 个方案，点列表就能切"
        } catch (e: Exception) { return "导入失败：JSON 格式不对（" + (e.message ?: "") + "" }
    }

    // 取第一个存在且非 null 的字段（去首尾空白）
    private fun pick(o: JSONObject, vararg keys: String): String { for (k in keys) if (o.has(k) && !o.isNull(k)) { return o.optString(k, "").trim() } ; return "" }

    // 取第一个存在且大于 0 的整数字段，否则 def
    private fun pickInt(o: JSONObject, def: Int, vararg keys: String): Int { for (k in keys) if (o.has(k) && !o.isNull(k)) { val v = o.optInt(k, def); if (v>0) return v } ; return def }

    // ══════════════ 配置中心：模板生成 / 自动发现 / 一键导入 ══════════════

    /** 当前方案 + 带 Key 的内置方案 → 一段带说明的 JSON 模板 */
    fun exportTemplateJson(): String {
        // Builds a shareable document whose profiles array importProfilesJson can read; its first
        // entry is the current active settings, key included.
        val ja = JSONArray()
        // 当前正在用的方案放首位
        ja.put(JSONObject().put("label", "" + model.substringAfterLast("/") + "").put("baseUrl", baseUrl).put("apiKey", apiKey).put("model", model).put("ctxWindow", ctxWindow).put("maxTokens", maxTokens).put("temperature", temperature).put("thinkingLevel", thinkingLevel))
        // Only built-in presets carrying a non-blank key are added after it.
        builtinPresets().filter { it.apiKey.isNotBlank() }.forEach {
            ja.put(JSONObject().put("label", it.label).put("baseUrl", it.baseUrl).put("apiKey", it.apiKey).put("model", it.model).put("ctxWindow", it.ctxWindow).put("maxTokens", it.maxTokens).put("temperature", it.temperature).put("thinkingLevel", it.thinkingLevel))
        }
        // toString(2) indents by two spaces so the file is easy to edit by hand.
        return JSONObject()
            .put("", "把这个文件发给别人，在「模型方案 - 导入配置」里选中即可一键装好；NVIDIA 直连不通就改 baseUrl 为中转地址")
            .put("", "label 方案名 / baseUrl 接口地址 / apiKey 密钥 / model 模型名 / ctxWindow 上下文 / maxTokens 最大输出")
            .put("profiles", ja)
            .toString(2)
    }

    /**
     * One discovered file: absolute path, file name, and countProfilesIn's estimate of how many
     * profiles it holds.
     */
    data class FoundCfg(val path: String, val name: String, val count: Int)

    /** 自动扫 Download、应用目录找 JSON 配置 */
    fun discoverConfigFiles(ctx: android.content.Context): List<FoundCfg> {
        /**
         * Scans the fixed folders plus the first 25 subfolders of Download, one level deep; each
         * folder contributes at most its first 60 entries in listFiles order.
         */
        val out = ArrayList<FoundCfg>()
        val dirs = listOf(
            "/storage/emulated/0/Download", "/storage/emulated/0/Download/storydata",
            "/storage/emulated/0/完蛋", ctx.getExternalFilesDir(null)?.absolutePath ?: "", ctx.filesDir.absolutePath)
        val scan = ArrayList<String>(dirs)
        try { File("/storage/emulated/0/Download").listFiles()?.filter{it.isDirectory}?.take(25)?.forEach{ scan.add(it.absolutePath) } } catch (_: Exception) {}
        for (d in scan.filter{it.isNotBlank()}) {
            try {
                File(d).listFiles()?.take(60)?.forEach { f ->
                    if (f.isFile && f.name.endsWith(".json", true) && f.length() <= 200_000) {
                        val t = try { f.readText() } catch (_: Exception) { "" }
                        // The check is a text search for the quoted key names, not a parse, so a
                        // file can be listed and still fail to import.
                        if (t.isNotBlank() && (t.contains("\"profiles\"") || (t.contains("\"baseUrl\"") && t.contains("\"apiKey\"")))) {
                            out += FoundCfg(f.absolutePath, f.name, countProfilesIn(t))
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        /**
         * Download/storydata is in the fixed list and can also come from the subfolder scan, so
         * the same file may be seen twice; distinctBy keeps the first.
         */
        return out.distinctBy { it.path }
    }
    /**
     * Estimates the profile count: array length, or the length of the first of profiles, configs,
     * list found; any other object or unparsable text counts as 1. A models array inside an item
     * is not expanded, so an import can create more profiles than this number.
     */
    private fun countProfilesIn(t: String): Int {
        return try { val x = t.trim().removePrefix("")
            if (x.startsWith("[")) JSONArray(x).length()
            else JSONObject(x).optJSONArray("profiles")?.length() ?: JSONObject(x).optJSONArray("configs")?.length() ?: JSONObject(x).optJSONArray("list")?.length() ?: 1
        } catch (_: Exception) { 1 }
    }

    /** 导入后自动切到最后导入的方案 */
    fun importAndApplyJson(ctx: android.content.Context, text: String): String {
        // Import appends to the end of the list, so when the count grew the last entry is one just
        // imported, and applying it makes it the active profile. On failure or zero imports the
        // count is unchanged and only the import message is returned.
        val before = profileList(ctx).size
        val msg = importProfilesJson(ctx, text)
        val list = profileList(ctx)
        if (list.size > before) { val pz = list.last(); applyProfile(ctx, pz); return "$msg${pz.label}" }
        return msg
    }

    /** 把模板写进 Download/zalvebex_ai_config.json 给人改 */
    fun writeTemplateToDownload(): String {
        // Writes the template to a fixed file in the shared Download folder, replacing any file
        // already there; when the folder is absent nothing is written. Any write error, such as
        // missing storage permission, is turned into the returned message.
        val dir = File("/storage/emulated/0/Download")
        if (!dir.exists()) return ""
        return try {
            val f = File(dir, "zalvebex_ai_config.json"); f.writeText(exportTemplateJson())
            "已生成模板：${f.absolutePath}"
        } catch (_: Exception) { "写入失败（安卓11+ 需先开「所有文件访问」权限）" }
    }

    /**
     * 一键切到 GLM 或默认 NVIDIA Ultra550B，都走 NVIDIA 地址 + 密钥池。
     * 返回给用户看的提示。
     */
    fun applyQuick(ctx: Context, kind: String): String {
        // Forces the fixed NVIDIA address with a blank key and auto thinking; kind selects the
        // model, window and token limit, compared against the same literal isQuick uses.
        baseUrl = "https://integrate.api.nvidia.com/v1"
        apiKey = ""
        thinkingLevel = "auto"
        if (kind == "") {
            model = ""
            ctxWindow = 128000
            maxTokens = 0
        } else {
            model = "nvidia/nemotron-3-ultra-550b-a55b"
            ctxWindow = 1000000
            maxTokens = 0
        }
        // No saved profile matches these forced settings, so curProfileId is cleared before they
        // are persisted.
        curProfileId = ""
        KeyPool.useMulti = true
        save(ctx)
        KeyPool.seedDefault(ctx)
        return if (kind == "") "已切到 GLM 5.3 Flash（密钥池轮询中）" else "已切到默认 NVIDIA Ultra550B（密钥池轮询中）"
    }

    /** 当前是否就是这组一键配置。 */
    fun isQuick(kind: String): Boolean {
        // Trailing slashes and surrounding spaces on the address are ignored, so ".../v1/"
        // matches. Only address and model are compared; key, window and other fields are not.
        val cleanBase = baseUrl.trim().trimEnd('/')
        if (cleanBase != "https://integrate.api.nvidia.com/v1") return false
        val isGlm = (kind == "")
        val targetModel = if (isGlm) "" else "nvidia/nemotron-3-ultra-550b-a55b"
        return (model == targetModel)
    }

    // 应用模型方案
    fun applyProfile(ctx: Context, p: ModelProfile) {
        // Copies every stored field of the profile into the flat settings, normalizing the model
        // against the profile's own address, then records the id as active and persists.
        baseUrl = p.baseUrl; apiKey = p.apiKey; model = normalizeModel(p.baseUrl, p.model); thinkingLevel = p.thinkingLevel
        maxTokens = p.maxTokens; temperature = p.temperature; ctxWindow = p.ctxWindow
        curProfileId = p.id
        save(ctx)
    }

    /**
     * Each read falls back to the field's current value, so missing keys keep the in-code
     * defaults.
     */
    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        baseUrl = sp.getString("baseUrl", baseUrl) ?: baseUrl
        // apiKey is replaced only when stored, so an absent entry keeps the in-memory key rather
        // than blanking it.
        if (sp.contains("apiKey")) apiKey = sp.getString("apiKey", "") ?: ""
        // Any leftover apiKeyEnc entry is deleted; it is never read.
        if (sp.contains("apiKeyEnc")) sp.edit().remove("apiKeyEnc").apply()
        if (apiKey.isBlank()) {}
        model = sp.getString("model", model) ?: model
        temperature = sp.getFloat("temperature", temperature)
        // maxTokens one-time migration: reset the old values 8192/16384/65536 to 0; custom values are kept.
        val mt0 = sp.getInt("maxTokens", maxTokens)
        val mtMigrated = sp.getBoolean("mtMigrated", false)
        // Before the flag is set, the exact values 8192, 16384 and 65536 become 0 and anything
        // else is kept: stored 16384 gives 0, stored 4000 gives 4000. Once mtMigrated is true the
        // stored value is used as is.
        maxTokens = if (mtMigrated) mt0 else when (mt0) { 8192, 16384, 65536 -> 0; else -> mt0 }
        if (!mtMigrated) { sp.edit().putBoolean("mtMigrated", true).apply() }
        stream = sp.getBoolean("stream", stream)
        showReasoning = sp.getBoolean("showReasoning", showReasoning)
        injectContext = sp.getBoolean("injectContext", injectContext)
        enableTools = sp.getBoolean("enableTools", enableTools)
        autoSaveShared = sp.getBoolean("autoSaveShared", autoSaveShared)
        systemExtra = sp.getString("systemExtra", systemExtra) ?: systemExtra
        customParams = sp.getString("customParams", customParams) ?: customParams
        curProfileId = sp.getString("curProfileId", curProfileId) ?: curProfileId
        outputRegex = sp.getString("outputRegex", outputRegex) ?: outputRegex
        extraHeaders = sp.getString("extraHeaders", extraHeaders) ?: extraHeaders
        effortId = sp.getString("effortId", effortId) ?: effortId
        totalPromptTokens = sp.getLong("totalPromptTokens", 0L)
        totalCompletionTokens = sp.getLong("totalCompletionTokens", 0L)
        autoMemory = sp.getBoolean("autoMemory", autoMemory)
        beginner = sp.getBoolean("beginner", beginner)
        beginnerAsked = sp.getBoolean("beginnerAsked", beginnerAsked)
        lazyTools = sp.getBoolean("lazyTools", lazyTools)
        // Resetting first makes false the default when no useKoog entry exists, whatever the field
        // held before.
        useKoog = false
        useKoog = sp.getBoolean("useKoog", useKoog)
        thinkingLevel = sp.getString("thinkingLevel", thinkingLevel) ?: thinkingLevel
        useManualPreset = sp.getBoolean("useManualPreset", useManualPreset)
        skills.clear()
        // Without a stored set the three default skills are enabled; clearing first stops a reload
        // from keeping skills that were removed.
        skills.addAll(sp.getStringSet("skills", setOf("humanizer","doctor","zalvebex")) ?: emptySet())
        ctxWindow = sp.getInt("ctxWindow", ctxWindow)
        reqTimeoutSec = sp.getInt("reqTimeoutSec", reqTimeoutSec)
        maxTokenField = sp.getString("maxTokenField", maxTokenField) ?: maxTokenField

        // 一次性迁移：旧默认 openai 地址 + 空 model + 空 key，自动切到 NVIDIA。
        if (baseUrl == "https://api.openai.com/v1" && model == "" && apiKey.isBlank()) {
            baseUrl = "https://integrate.api.nvidia.com/v1"
            apiKey = ""
            model = "nvidia/nemotron-3-ultra-550b-a55b"
            ctxWindow = 1000000
            save(ctx)
        }
    }

    /**
     * Writes all flat settings in one editor with an asynchronous apply; the profile list and the
     * mtMigrated flag are not part of it.
     */
    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
        .putString("apiKey", apiKey)
            .putString("baseUrl", baseUrl).putString("model", model).putFloat("temperature", temperature)
            .putInt("maxTokens", maxTokens).putBoolean("stream", stream)
            .putBoolean("showReasoning", showReasoning).putBoolean("injectContext", injectContext)
            .putBoolean("enableTools", enableTools)
            .putBoolean("autoSaveShared", autoSaveShared).putString("systemExtra", systemExtra)
            .putString("customParams", customParams).putString("curProfileId", curProfileId).putString("outputRegex", outputRegex)
            .putString("extraHeaders", extraHeaders).putString("effortId", effortId)
            .putLong("totalPromptTokens", totalPromptTokens).putLong("totalCompletionTokens", totalCompletionTokens)
            .putBoolean("autoMemory", autoMemory)
            .putBoolean("beginner", beginner).putBoolean("beginnerAsked", beginnerAsked)
            .putBoolean("lazyTools", lazyTools).putBoolean("useKoog", useKoog)
            .putString("thinkingLevel", thinkingLevel).putBoolean("useManualPreset", useManualPreset).putStringSet("skills", skills)
            .putInt("ctxWindow", ctxWindow).putInt("reqTimeoutSec", reqTimeoutSec).putString("maxTokenField", maxTokenField)
            .apply()
    }

    /** 按 outputRegex 给流式输出做替换（每行「正则 = 替换」）。去思考块/清空行用。 */
    fun applyOutputRegex(text: String): String {
        // Each non-blank line is one rule split at its first '=': the trimmed left part is the
        // pattern and everything after the '=', untrimmed, is the replacement, so "a = b" replaces
        // "a" with " b". A pattern therefore cannot contain '=', though a replacement can.
        val r = outputRegex.trim()
        if (r.isEmpty() || text.isEmpty()) return text
        var t = text
        for (line in r.split('\n')) {
            if (line.isBlank()) continue
            // Lines with no '=' or with '=' as the first character have no pattern and are
            // skipped.
            val i = line.indexOf('='); if (i <= 0) continue
            val pat = line.substring(0, i).trim()
            val rep = line.substring(i + 1)
            if (pat.isEmpty()) continue
            // Rules run in order, each on the previous result; an invalid pattern drops only its
            // own line.
            try { t = Regex(pat).replace(t, rep) } catch (_: Exception) {}
        }
        return t
    }


    // 内置思考/推理预设：build 把对应字段写进请求体，group 只用来分组显示。
    val presets: List<EffortPreset> = listOf(
        EffortPreset("auto", "", "", "最省事，由模型自己决定") { },
        EffortPreset("", "", "reasoning_effort = none", "GPT-5.1 起：完全关闭思考") { it.put("reasoning_effort", "none") },
        EffortPreset("oai_minimal", "", "reasoning_effort = minimal", "", { it.put("reasoning_effort", "minimal") }),
        EffortPreset("", "", "reasoning_effort = low", "", { it.put("reasoning_effort", "") }),
        EffortPreset("oai_medium", "", "reasoning_effort = medium", "", { it.put("reasoning_effort", "medium") }),
        EffortPreset("", "", "reasoning_effort = high", "", { it.put("reasoning_effort", "high") }),
        // reasoning 对象写法
        EffortPreset("", "OpenAI Responses", "reasoning.effort = low", "", { it.put("reasoning", JSONObject().put("effort", "")) }),
        EffortPreset("resp_medium", "OpenAI Responses", "reasoning.effort = medium", "", { it.put("reasoning", JSONObject().put("effort", "medium")) }),
        EffortPreset("resp_high", "OpenAI Responses", "reasoning.effort = high", "", { it.put("reasoning", JSONObject().put("effort", "high")) }),
        EffortPreset("resp_summary", "OpenAI Responses", "reasoning.effort = medium + summary", "附带思考摘要回显", { it.put("reasoning", JSONObject().put("effort", "medium").put("summary", "auto")) }),
        EffortPreset("", "DeepSeek", "thinking.type = enabled", "", { it.put("thinking", JSONObject().put("type", "enabled")) }),
        EffortPreset("ds_off", "DeepSeek", "thinking.type = disabled", "", { it.put("thinking", JSONObject().put("type", "disabled")) }),
        EffortPreset("", "DeepSeek", "reasoning_effort = low", "", { it.put("reasoning_effort", "") }),
        EffortPreset("ds_medium", "DeepSeek", "reasoning_effort = medium", "", { it.put("reasoning_effort", "medium") }),
        EffortPreset("ds_high", "DeepSeek", "reasoning_effort = high", "", { it.put("reasoning_effort", "high") }),
        EffortPreset("ds_max", "DeepSeek", "thinking + reasoning_effort = high", "", { it.put("thinking", JSONObject().put("type", "enabled")); it.put("reasoning_effort", "high") }),
        // Anthropic 协议思考：budget_tokens 数字
        EffortPreset("claude_2048", "Anthropic 协议", "thinking.budget_tokens = 2048", "", { it.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", 2048)) }),
        EffortPreset("claude_8192", "Anthropic 协议", "thinking.budget_tokens = 8192", "", { it.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", 8192)) }),
        EffortPreset("claude_16384", "Anthropic 协议", "thinking.budget_tokens = 16384", "", { it.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", 16384)) }),
        EffortPreset("claude_off", "Anthropic 协议", "thinking.type = disabled", "", { it.put("thinking", JSONObject().put("type", "disabled")) }),
        // Qwen3 系列：enable_thinking / thinking_budget
        EffortPreset("qwen_on", "", "enable_thinking = true", "Qwen3 系列开启思考", { it.put("enable_thinking", true) }),
        EffortPreset("qwen_off", "", "enable_thinking = false", "", { it.put("enable_thinking", false) }),
        EffortPreset("qwen_4096", "", "thinking_budget = 4096", "", { it.put("enable_thinking", true).put("thinking_budget", 4096) }),
        EffortPreset("qwen_16384", "", "thinking_budget = 16384", "", { it.put("enable_thinking", true).put("thinking_budget", 16384) }),
        EffortPreset("", "", "thinking.type = enabled", "", { it.put("thinking", JSONObject().put("type", "enabled")) }),
        EffortPreset("", "", "thinking.type = disabled", "", { it.put("thinking", JSONObject().put("type", "disabled")) }),
        // Kimi：chat_template_kwargs
        EffortPreset("kimi_on", "Kimi / Moonshot", "chat_template_kwargs.thinking = true", "K2 Thinking 开关", { it.put("chat_template_kwargs", JSONObject().put("thinking", true)) }),
        EffortPreset("kimi_off", "Kimi / Moonshot", "chat_template_kwargs.thinking = false", "", { it.put("chat_template_kwargs", JSONObject().put("thinking", false)) }),
        EffortPreset("", "", "reasoning_effort = low", "grok-3-mini / grok-4", { it.put("reasoning_effort", "") }),
        EffortPreset("grok_high", "", "reasoning_effort = high", "", { it.put("reasoning_effort", "high") }),
        // Google Gemini：reasoning_effort 或 extra_body.thinking_config
        EffortPreset("gemini_low", "Google Gemini", "reasoning_effort = low", "", { it.put("reasoning_effort", "") }),
        EffortPreset("gemini_high", "Google Gemini", "reasoning_effort = high", "", { it.put("reasoning_effort", "high") }),
        EffortPreset("gemini_budget", "Google Gemini", "extra_body.thinking_config", "自定义思考预算", { it.put("extra_body", JSONObject().put("thinking_config", JSONObject().put("thinking_budget", 8192))) }),
        // 常见别名写法
        EffortPreset("reason_enabled", "", "reasoning.enabled = true", "对象开关写法", { it.put("reasoning", JSONObject().put("enabled", true)) }),
        EffortPreset("reason_max", "", "reasoning.max_tokens = 8192", "限制思考长度", { it.put("reasoning", JSONObject().put("max_tokens", 8192)) }),
        EffortPreset("thinking_1", "", "thinking = 1", "数值开关写法", { it.put("thinking", 1) }),
        EffortPreset("thinking_depth", "", "thinking.depth = 3", "", { it.put("thinking", JSONObject().put("depth", 3)) }),
        EffortPreset("verbosity_low", "", "verbosity = low", "回答长度控制", { it.put("verbosity", "") }),
        EffortPreset("verbosity_high", "", "verbosity = high", "回答更长更细", { it.put("verbosity", "high") })
    )

    /**
     * Returns null when no preset id equals effortId, and applyEffort then adds no reasoning
     * fields on that path.
     */
    fun preset(): EffortPreset? = presets.firstOrNull { it.id == effortId }

    /** 预设里出现过的分组（去重）。 */
    fun groups(): List<String> = presets.map { it.group }.distinct()

    /** 外部调用：把预设 build 进 body，再合并自定义 customParams。 */
    fun applyEffort(body: JSONObject) {
        // Exactly one source writes reasoning fields: the chosen preset when useManualPreset is
        // set, otherwise Thinking.apply from thinkingLevel, address and model.
        if (useManualPreset) {
            preset()?.build?.invoke(body)
        } else {
            Thinking.apply(body, thinkingLevel, baseUrl, model)
        }
        // customParams is merged afterwards at top level only, so its keys overwrite what was
        // written: a preset giving reasoning_effort high plus {"reasoning_effort":"low"} sends
        // low, and a custom "thinking" object replaces the whole existing one. Text not starting
        // with '{' or failing to parse is ignored.
        val cp = customParams.trim()
        if (cp.startsWith("{")) try {
            val o = JSONObject(cp); val ks = o.keys()
            while (ks.hasNext()) { val k = ks.next(); body.put(k, o.get(k)) }
        } catch (_: Exception) {}
    }

    /** 一键预设。 */
    data class Preset(val label: String, val hint: String, val baseUrl: String, val apiKey: String, val model: String,
                      val ctxWindow: Int, val maxTokens: Int, val temperature: Float, val thinkingLevel: String)
    /**
     * Saved model profiles, stored as a JSON array under "profiles" (pref).
     * The flat fields above are the *current active* settings; applyProfile() copies a
     * profile into them. curProfileId tracks which profile is active.
     */
    data class ModelProfile(val id: String, val label: String, val baseUrl: String, val apiKey: String,
                            val model: String, val thinkingLevel: String, val maxTokens: Int,
                            val temperature: Float, val ctxWindow: Int)
}
