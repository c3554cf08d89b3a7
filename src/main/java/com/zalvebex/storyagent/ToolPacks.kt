/*
 * Decides which tool names are sent to the model. Core tools are always visible. Every other tool
 * belongs to one named group and becomes visible once its group key is in the shared active list.
 * activate adds groups to that list, and visible, visibleCount and statusLine all read from it.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 工具"按组常驻"——核心工具永远发给模型，
 * 其余按组打包；激活的组并入常驻集。
 */
object ToolPacks {
    const val FILES = "files"
    const val IMAGE = "image"
    const val GAME = "game"
    const val MEMO = "memo"
    const val ADV = "adv"

    /**
     * Each key maps to a pair of display label and the tool names in that group.
     */
    val groups: Map<String, Pair<String, List<String>>> = mapOf(
        FILES to ("文件与目录" to listOf(
            "list_files","read_text","write_text","delete_path","copy_path","file_info",
            "workspace_overview","read_project_json")),
        IMAGE to ("配图" to listOf(
            "list_images","set_sentence_image","read_image","generate_image","edit_image")),
        GAME to ("小游戏" to listOf("set_minigame_code")),
        MEMO to ("记忆与技能" to listOf("remember_fact","save_skill","list_skills","wb_add","wb_list")),
        ADV to ("高级编辑" to listOf("rename_node_id","replace_project","auto_layout")),
    )

    /** 永远常驻的核心工具 */
    val core = setOf(
        "list_nodes","get_node","add_node","update_node","delete_node","search_nodes",
        "batch_update","validate_project","story_health","save_project","replace_text",
        "duplicate_node","export_zip","undo_last","ai_self_config",
        "use_package","web_search","load_skill","activate_skill","deactivate_skill",
        "set_todo")

    /** 已激活的组（快照状态列表，变化会触发重组） */
    val active: SnapshotStateList<String> = mutableStateListOf()

    fun label(pack: String): String = groups[pack]?.first ?: pack
    /**
     * This is a linear scan over the groups. A tool that belongs to no group, such as any core
     * tool, gives null.
     */
    fun packOf(name: String): String? = groups.entries.firstOrNull { name in it.value.second }?.key

    /** 激活一组（或 all）；返回这次新并入常驻集的工具 */
    fun activate(pack: String): List<String> {
        // The input is trimmed and lowercased, so " FILES " matches the files group.
        val p = pack.trim().lowercase()
        if (p == "all") {
            val added = mutableListOf<String>()
            // "all" adds every group not yet active, in map order, and returns only the tools of
            // the groups it newly added.
            for ((k, v) in groups) if (k !in active) { active.add(k); added += v.second }
            return added
        }
        // An unknown group or one that is already active returns an empty list, so an empty result
        // means nothing changed.
        if (p !in groups) return emptyList()
        if (p in active) return emptyList()
        active.add(p)
        return groups[p]?.second ?: emptyList()
    }

    /** 该工具是否发给模型：全量模式、核心工具或所在组已激活 */
    fun visible(name: String, loadAll: Boolean): Boolean =
        loadAll || name in core || (packOf(name)?.let { it in active } ?: false)

    /**
     * Group sizes are summed without removing duplicates. This count is exact only while no tool
     * name appears in both core and a group.
     */
    fun visibleCount(loadAll: Boolean): Int =
        if (loadAll) core.size + groups.values.sumOf { it.second.size }
        else core.size + active.sumOf { groups[it]?.second?.size ?: 0 }

    /**
     * Active groups are listed by label in the order they were activated.
     */
    fun statusLine(loadAll: Boolean): String {
        val total = core.size + groups.values.sumOf { it.second.size }
        return if (loadAll) "全量常驻（${total} 个工具都发给模型）"
        else "核心常驻 ${core.size} 个；已激活包：" +
                (if (active.isEmpty()) "无" else active.joinToString("、") { label(it) })
    }
}
