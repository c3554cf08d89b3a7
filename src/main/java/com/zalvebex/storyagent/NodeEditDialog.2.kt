/*
 * Holds the node edit form's values in Compose MutableState holders, and every get/set helper
 * reads or writes only the holder passed to it. Sentence reordering and duplication change the
 * sentence list and the parallel per-sentence image list together. Before indexing, they pad the
 * image list with empty strings. Renaming a node rewrites references across the shared
 * StoryProject.nodes map and also records the count there. Choosing a type also sets the ending
 * flag.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState

/**
 * Writing through a setter replaces the state's value, so Compose recomposes whatever reads that
 * holder.
 */
internal fun getTitle(title: MutableState<String>): String = title.value
internal fun setTitle(title: MutableState<String>, v: String) { title.value = v }

internal fun getId(id: MutableState<String>): String = id.value
internal fun setId(id: MutableState<String>, v: String) { id.value = v }

private fun getType(type: MutableState<String>): String = type.value
private fun setType(type: MutableState<String>, v: String) { type.value = v }

internal fun getImage(image: MutableState<String>): String = image.value
internal fun setImage(image: MutableState<String>, v: String) { image.value = v }

internal fun getSentences(sentences: MutableState<List<String>>): List<String> = sentences.value
internal fun setSentences(sentences: MutableState<List<String>>, v: List<String>) { sentences.value = v }

internal fun getOptions(options: MutableState<List<StoryProject.Option>>): List<StoryProject.Option> = options.value
internal fun setOptions(options: MutableState<List<StoryProject.Option>>, v: List<StoryProject.Option>) { options.value = v }

internal fun getNextId(nextId: MutableState<String>): String = nextId.value
internal fun setNextId(nextId: MutableState<String>, v: String) { nextId.value = v }

private fun getIsEnding(isEnding: MutableState<Boolean>): Boolean = isEnding.value
private fun setIsEnding(isEnding: MutableState<Boolean>, v: Boolean) { isEnding.value = v }

internal fun getMiniGame(miniGame: MutableState<String>): String = miniGame.value
internal fun setMiniGame(miniGame: MutableState<String>, v: String) { miniGame.value = v }

internal fun getMiniGameWin(miniGameWin: MutableState<String>): String = miniGameWin.value
internal fun setMiniGameWin(miniGameWin: MutableState<String>, v: String) { miniGameWin.value = v }

internal fun getMiniGameLose(miniGameLose: MutableState<String>): String = miniGameLose.value
internal fun setMiniGameLose(miniGameLose: MutableState<String>, v: String) { miniGameLose.value = v }

internal fun getCode(code: MutableState<String>): String = code.value
internal fun setCode(code: MutableState<String>, v: String) { code.value = v }

internal fun getSentenceImages(sentenceImages: MutableState<List<String>>): List<String> = sentenceImages.value
internal fun setSentenceImages(sentenceImages: MutableState<List<String>>, v: List<String>) { sentenceImages.value = v }

private fun getPickTarget(pickTarget: MutableState<Int>): Int = pickTarget.value
internal fun setPickTarget(pickTarget: MutableState<Int>, v: Int) { pickTarget.value = v }

private fun getPickingRoute(pickingRoute: MutableState<String>): String = pickingRoute.value
internal fun setPickingRoute(pickingRoute: MutableState<String>, v: String) { pickingRoute.value = v }

private fun getWarn(warn: MutableState<List<String>>): List<String> = warn.value
private fun setWarn(warn: MutableState<List<String>>, v: List<String>) { warn.value = v }

private fun getTab(tab: MutableState<Int>): Int = tab.value
private fun setTab(tab: MutableState<Int>, v: Int) { tab.value = v }

private fun getShowPaste(showPaste: MutableState<Boolean>): Boolean = showPaste.value
internal fun setShowPaste(showPaste: MutableState<Boolean>, v: Boolean) { showPaste.value = v }

private fun getBulk(bulk: MutableState<String>): String = bulk.value
private fun setBulk(bulk: MutableState<String>, v: String) { bulk.value = v }

/** Swaps or duplicates sentences while keeping the per-sentence images aligned. */
internal fun moveSentence(sentences: MutableState<List<String>>, sentenceImages: MutableState<List<String>>, i: Int, d: Int) {
    // The target index is i plus d, so i=2 with d=-1 swaps with index 1. If either index falls
    // outside the sentence list, nothing changes, so moving the first sentence up or the last one
    // down does nothing.
    val j = i + d
    if (i !in sentences.value.indices || j !in sentences.value.indices) return
    val l = sentences.value.toMutableList(); val t = l[i]; l[i] = l[j]; l[j] = t; sentences.value = l
    val im = sentenceImages.value.toMutableList()
    // Padding lets the swap index into the image list when it holds fewer entries than there are
    // sentences. For example, 3 sentences with 1 image pads the image list to 3, and sentences
    // without an image get an empty path.
    while (im.size < l.size) im.add("")
    val ti = im[i]; im[i] = im[j]; im[j] = ti; sentenceImages.value = im
}
internal fun dupSentence(sentences: MutableState<List<String>>, sentenceImages: MutableState<List<String>>, i: Int) {
    if (i !in sentences.value.indices) return
    // The copy goes in right after index i. The image list is then padded, and the image at i is
    // copied into i+1, so the duplicate carries the same image.
    val l = sentences.value.toMutableList(); l.add(i + 1, l[i]); sentences.value = l
    val im = sentenceImages.value.toMutableList()
    while (im.size < l.size) im.add("")
    im.add(i + 1, im.getOrElse(i) { "" }); sentenceImages.value = im
}

/** Rewrites every reference to oldId (options, next, mini-game results, the node key) to newId. */
private fun syncRefs(oldId: String, newId: String): Int {
    // When the ids are equal or the old id is blank, the map is left untouched and 0 is returned.
    if (oldId == newId || oldId.isBlank()) return 0; var n = 0
    // The loop works on a snapshot of the keys because it removes and inserts entries in the same
    // map.
    for (k in StoryProject.nodes.keys.toList()) { val nd = StoryProject.nodes[k] ?: continue
        var opts = ArrayList<StoryProject.Option>()
        for (o0 in nd.options) { var o = o0
            // Every matching field adds one to the count. A node whose option and next both point
            // to oldId adds 2.
            if (o.target == oldId) { o = o.copy(target = newId); n++ }; opts.add(o) }
        var x = nd.copy(options = opts)
        if (x.next == oldId) { x = x.copy(next = newId); n++ }
        if (x.miniGameWin == oldId) { x = x.copy(miniGameWin = newId); n++ }
        if (x.miniGameLose == oldId) { x = x.copy(miniGameLose = newId); n++ }
        // The renamed node moves to the newId key and keeps its rewritten fields. Any entry
        // already stored under newId is replaced.
        if (k == oldId) { StoryProject.nodes.remove(k); StoryProject.nodes[newId] = x }
        else StoryProject.nodes[k] = x } // 改指向的 id 次數
    // The count goes into shared StoryProject state as well as being returned to the caller.
    StoryProject.lastRenameRefs = n
    return n
}

/**
 * Only the selected tab index is stored, and nothing else in the form changes.
 */
private fun onTabSelected(i: Int, tab: MutableState<Int>) {
    setTab(tab, i)
}

/** 選類型時同步設定 isEnding（類型為 ending 時為 true）。 */
private fun onTypeSelected(t: String, type: MutableState<String>, isEnding: MutableState<Boolean>) {
    setType(type, t)
    // Only the exact type "ending" sets the flag. Any other type, such as "choice", clears it.
    setIsEnding(isEnding, t == "ending")
}
