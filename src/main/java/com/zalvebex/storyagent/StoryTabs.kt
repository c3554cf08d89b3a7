/*
 * Keeps each story as a project.json inside its own folder under filesDir/stories, and mirrors the
 * story being edited into the current folder. StoryProject holds one project in memory: saveToDir
 * writes that project out and loadJsonFile replaces it, so the order of calls decides which story
 * ends up in which folder. bind saves the story being left first (into current and its own
 * folder), then loads the target, copies it into current and records the name in shared
 * preferences. Every name goes through safe() before it becomes a folder name, so list() returns
 * the sanitized names.
 */
package com.zalvebex.storyagent

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 多故事标签页（方案A：文件制，磁盘是真相）。
// 每个故事一个文件夹 filesDir/stories/<故事名>/ 里放它的 project.json。
// 派生工作区 filesDir/stories/current/ 里是「当前正在编辑的故事」。磁盘文件是真相，
// 切换前总是把 current 存回去再读新故事。
object StoryTabs {

    private const val PREF = "story_tabs"
    private const val KEY_LAST = "last_bound"

    /**
     * Creates the stories folder on first use, so every path built from it has an existing parent.
     */
    private fun root(ctx: Context): File = File(ctx.filesDir, "stories").apply { if (!exists()) mkdirs() }
    /**
     * safe() gives the same result when run again on its own output, so raw names and sanitized
     * names map to the same folder.
     */
    fun dirOf(ctx: Context, name: String): File = File(root(ctx), name.safe())
    // 去掉文件名非法字符；空名用「未命名」
    private fun String.safe(): String = trim().replace(Regex("[\\/:*?\"<>|]"), "_").ifBlank { "未命名" }

    // 列出 stories/ 下所有故事名（按名字排序；current 是工作区，不算故事）
    fun list(ctx: Context): List<String> =
        try { root(ctx).listFiles()?.filter { it.name != "current" && File(it, "project.json").exists() }?.map { it.name }?.sorted() ?: emptyList() }
        catch (e: Exception) { emptyList() }

    // current 工作区目录
    fun curDir(ctx: Context): File = File(root(ctx), "current").apply { if (!exists()) mkdirs() }

    // 新建一个故事并落盘（把内存中的项目写进去，同名则覆盖）。
    fun create(ctx: Context, name: String): String {
        val n = name.safe()
        File(root(ctx), n).mkdirs()
        StoryProject.saveToDir(dirOf(ctx, n))
        return n
    }

    // 上次绑定的故事
    fun lastBound(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LAST, null)
    private fun rememberBound(ctx: Context, name: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_LAST, name).apply()
    }

    // 把当前 current 存回磁盘真相，再读新故事进内存，复制进 current，记下绑定。
    // 成功返回 true；目标故事文件不存在/损坏返回 false。
    fun bind(ctx: Context, name: String): Boolean {
        // This save has to happen first, because loadJsonFile replaces the in-memory project and
        // would otherwise drop the previous story's edits.
        StoryProject.saveToDir(curDir(ctx))           // ① 切走前把上一本存回去
        lastBound(ctx)?.let { StoryProject.saveToDir(dirOf(ctx, it)) }
        val f = File(dirOf(ctx, name), "project.json")
        if (!f.exists() || !StoryProject.loadJsonFile(f)) return false   // ② 读新本
        StoryProject.saveToDir(curDir(ctx))           // ③ 复制进 current
        // Stores the sanitized name, which matches the folder names that list() returns.
        rememberBound(ctx, name.safe())
        return true
    }

    // 导入一个外部 JSON 文件成一个新故事，落盘并写进 current。
    fun importAs(ctx: Context, src: File, name: String): Boolean {
        val n = name.safe()
        val d = File(root(ctx), n); d.mkdirs()
        // The folder is created before the load is tried, so a failed import leaves a folder
        // without project.json, and list() skips it.
        if (!StoryProject.loadJsonFile(src)) return false
        StoryProject.saveToDir(d)
        StoryProject.saveToDir(curDir(ctx))
        return true
    }

    // 另存为：把当前故事复制成新故事（若同名覆盖）。不改变当前绑定。
    fun saveAsNew(ctx: Context, name: String): String {
        val n = name.safe()
        File(root(ctx), n).mkdirs()
        StoryProject.saveToDir(dirOf(ctx, n))
        // Also refreshes current so the workspace shows the in-memory project, while lastBound
        // keeps the earlier name.
        StoryProject.saveToDir(curDir(ctx))
        return n
    }

    // 默认故事名：MM月dd日_HHmm
    fun nowName(): String =
        SimpleDateFormat("MM月dd日_HHmm", Locale.ROOT).format(Date())
}
