/*
 * Turns a typed or supplied text into a posted user turn by updating the shared Compose lists and
 * flags, then hands the same text to startAiTurn as its rollback input.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * Posts the user message: clears the input box (only when [textOverride] is null),
 * remembers it as the last user text, adds the user bubble and API message with the
 * pending images, then starts the AI turn.
 */
internal fun sendAfterInput(
    textOverride: String?,
    text: String,
    pendingImages: SnapshotStateList<String>,
    ui: SnapshotStateList<UiMsg>,
    api: SnapshotStateList<ChatMsg>,
    input: MutableState<String>,
    lastUser: MutableState<String>,
    running: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
    status: MutableState<String>,
    sessionId: MutableState<String>,
    context: Context,
    toast: MutableState<String>,
    onProjectChanged: () -> Unit,
    sendNext: Ref.ObjectRef<(String) -> Unit>,
) {
    if (textOverride == null) input.value = ""
    lastUser.value = text
    // The pending images are copied before the shared list is cleared, so this message keeps them
    // while the next send starts with none.
    val imgs = pendingImages.toMutableList()
    pendingImages.clear()
    ui += UiMsg("user", text, imageCount = imgs.size)
    api += ChatMsg("user", text, images = imgs)
    // The running, cancelling and status values are all set before startAiTurn is called, so they
    // already describe the new turn when it begins.
    running.value = true
    cancelling.value = false
    status.value = "思考中"
    startAiTurn(
        sessionId = sessionId,
        context = context,
        toast = toast,
        onProjectChanged = onProjectChanged,
        sendNext = sendNext,
        rollbackInput = text,
    )
}
