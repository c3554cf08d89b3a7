/*
 * Holds the open tutorial chapter as Compose state, so any UI reading page recomposes when open or
 * close changes it, and the constants name the chapter indexes.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 教程小书：当前打开的章节号，null = 关闭 */
object Help {
    val page: MutableState<Int?> = mutableStateOf<Int?>(null)
    const val CONFIG = 0
    const val STORY = 1
    const val CHAT = 2
    const val DRAW = 3
    const val IMAGE = 4
    const val EXPORT = 5

    /**
     * Out-of-range numbers are clamped to the valid TUTORIALS indexes, so open(-1) opens chapter
     * 0.
     */
    fun open(p: Int) { page.value = p.coerceIn(0, TUTORIALS.size - 1) }
    fun close() { page.value = null }
}
