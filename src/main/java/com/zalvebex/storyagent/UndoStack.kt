/*
 * Keeps up to five non-blank JSON snapshots in memory and returns the newest first on pop.
 */
package com.zalvebex.storyagent

object UndoStack {
    private val stack = ArrayDeque<String>()
    fun push(json: String) { if (json.isBlank()) return; stack.addFirst(json); while (stack.size > 5) stack.removeLast() }
    fun pop(): String? = if (stack.isEmpty()) null else stack.removeFirst()
    fun size() = stack.size
}
