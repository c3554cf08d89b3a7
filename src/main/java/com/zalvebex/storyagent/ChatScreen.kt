/*
 * The "AI 对话" tab: the top bar with the model name and the session list, the messages of the
 * current runtime (assistant text as Markdown, reasoning, tool steps), the status line with its
 * seconds ticker, and the input row with the image ("图") and video ("影") attachments, send and
 * stop. Sending goes through sendAfterInput into ChatHub's turn loop.
 */
package com.zalvebex.storyagent

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen reads ChatHub.rt on each composition, so replacing the runtime with a new chat or a
 * loaded session redraws with that runtime's lists and flags.
 */
@Composable
fun ChatScreen(onProjectChanged: () -> Unit) {
    val context = LocalContext.current
    val rt = ChatHub.rt
    val toast = remember { mutableStateOf("") }
    val secs = remember { mutableStateOf(0) }
    val showSessions = remember { mutableStateOf(false) }
    // The holder stays stable while its element is set to the newest send on every composition. A
    // turn that finishes later therefore calls the current function, not a stale closure.
    val sendNext = remember { Ref.ObjectRef<(String) -> Unit>() }
    val scope = rememberCoroutineScope()

    // send reads ChatHub.rt afresh rather than the rt captured above, so a queued follow-up goes
    // to whichever runtime is current.
    fun send(textOverride: String?) {
        val cur = ChatHub.rt
        val text = (textOverride ?: cur.input.value).trim()
        // A blank text is still sent when images are attached. With neither text nor images,
        // nothing happens.
        if (text.isBlank() && cur.pendingImages.isEmpty()) return
        if (cur.running.value) {
            // While a turn runs, only one follow-up is kept: new text replaces earlier queued
            // text, and the input is cleared. startAiTurn sends it after the turn ends.
            cur.queued = text; cur.input.value = ""; toast.value = "已排队，这一轮结束后接着发"; return
        }
        sendAfterInput(textOverride, text, cur.pendingImages, cur.ui, cur.api, cur.input, cur.lastUser, cur.running,
            cur.cancelling, cur.status, cur.sessionId, context, toast, onProjectChanged, sendNext)
    }
    sendNext.element = { send(it) }

    // The picked image is turned into a data URL on the IO dispatcher. It joins the pendingImages
    // of whichever runtime is current when that finishes.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u: Uri? ->
        if (u != null) scope.launch {
            val url = withContext(Dispatchers.IO) { ImageUtil.toDataUrl(context, u) }
            if (url != null) ChatHub.rt.pendingImages.add(url) else toast.value = "图片读不出来"
        }
    }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u: Uri? ->
        if (u != null) scope.launch { handleVideoPick(context, u, ChatHub.rt.input, toast) }
    }
    // The effect restarts whenever running changes. When a turn starts, the seconds counter goes
    // back to 0 and runSecondsTicker is handed running.
    LaunchedEffect(rt.running.value) { if (rt.running.value) { secs.value = 0; runSecondsTicker(rt.running, secs) } }
    // Each new toast restarts the effect, so a message stays 2.5 s after its latest change.
    // Resetting it to empty also restarts the effect, which then does nothing.
    LaunchedEffect(toast.value) { if (toast.value.isNotEmpty()) { delay(2500); toast.value = "" } }

    Column(Modifier.fillMaxSize()) {
        WUi.WTopBar("AI 对话") {
            // Only the part after the last "/" of the model id is shown, so "vendor/model-x" reads
            // "model-x". Tapping it sets openSheet to "profiles".
            Text(AiConfig.model.substringAfterLast("/").ifBlank { "未选模型" }, Modifier.widthIn(max = 110.dp).clip(W.R.chip)
                .clickable { openSheet.value = "profiles" }.padding(horizontal = 8.dp, vertical = 4.dp),
                color = W.cy, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            WUi.WChip("会话", active = showSessions.value) { showSessions.value = !showSessions.value }
            Spacer(Modifier.width(4.dp))
            // 新对话 is ignored while a turn runs. The fresh Rt gets a new session id from the
            // current time.
            WUi.WChip("新对话") { if (!rt.running.value) { ChatHub.rt = Rt(); showSessions.value = false } }
            Spacer(Modifier.width(4.dp))
            WUi.WChip("🎨") { openSheet.value = "image" }
        }
        // Opening a session builds a new Rt with the stored ui and api lists and that session's
        // id, so the next save uses the same id. If the load gives null, the current chat stays.
        if (showSessions.value) SessionList(onOpen = { id ->
            SessionStore.load(id)?.let { (ui, api, _) ->
                ChatHub.rt = Rt().apply { this.ui.addAll(ui); this.api.addAll(api); sessionId.value = id }
            }
            showSessions.value = false
        })
        val listState = rememberLazyListState()
        // 跟住最后一条（它在流式变长时也跟着滚到底）
        LaunchedEffect(rt.ui.size, rt.ui.lastOrNull()) { if (rt.ui.isNotEmpty()) listState.scrollToItem(rt.ui.lastIndex, Int.MAX_VALUE) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp), state = listState) {
            itemsIndexed(rt.ui) { _, m -> MsgBubble(m) }
        }
        val st = rt.status.value
        if (rt.running.value || st.isNotEmpty() || toast.value.isNotEmpty()) {
            // While a turn runs, the elapsed seconds are appended, for example "🔧 x… · 12s". Empty
            // parts are dropped before joining with the toast.
            Text(listOf(if (rt.running.value) "$st · ${secs.value}s" else st, toast.value).filter { it.isNotEmpty() }.joinToString("  ·  "),
                Modifier.padding(horizontal = 12.dp, vertical = 2.dp), color = W.ink2, fontSize = 11.sp)
        }
        if (rt.pendingImages.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("已附 ${rt.pendingImages.size} 张图", color = W.acid, fontSize = 11.sp)
            Spacer(Modifier.width(8.dp))
            WUi.WChip("清空") { rt.pendingImages.clear() }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WUi.WChip("图") { pickImage.launch("image/*") }
            WUi.WChip("影") { pickVideo.launch("video/*") }
            OutlinedTextField(rt.input.value, { rt.input.value = it }, Modifier.weight(1f),
                placeholder = { Text("说点什么…", fontSize = 12.sp) }, maxLines = 5)
            // The turn loop sees cancelling only between rounds or after a failed stream, so the
            // active request is also cancelled through AiClient.
            if (rt.running.value) WUi.WBtn("停止", style = 3) {
                rt.cancelling.value = true; rt.status.value = "正在停止…"; AiClient.cancelActive()
            } else WUi.WBtn("发送") { send(null) }
        }
    }
}

/**
 * This lets the file write Rt() for ChatHub.Rt.
 */
private typealias Rt = ChatHub.Rt

/**
 * User bubbles sit on the right with a tinted fill; assistant bubbles sit on the left. Reasoning
 * appears only for the assistant and only when AiConfig.showReasoning is on.
 */
@Composable
private fun MsgBubble(m: UiMsg) {
    val user = m.role == "user"
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (user) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(Modifier.clip(W.R.card).background(if (user) W.cy.copy(alpha = 0.16f) else Color(0x14FFFFFF)).padding(10.dp)) {
            if (!user && AiConfig.showReasoning && m.reasoning.isNotBlank())
                Text(m.reasoning, color = W.ink3, fontSize = 11.sp)
            if (user) {
                if (m.content.isNotEmpty()) Text(m.content, color = W.ink, fontSize = 13.sp)
                if (m.imageCount > 0) Text("📷 ×${m.imageCount}", color = W.ink2, fontSize = 11.sp)
            } else if (m.content.isNotEmpty()) MdText(m.content, baseColor = W.ink)
            m.steps.forEach { s ->
                Text("🔧 ${s.name}" + if (s.done) " ✓" else " …", color = W.acid, fontSize = 11.sp)
                // A step's result appears only once the step is done, cut to 200 characters and 3
                // lines.
                if (s.done && s.result.isNotBlank()) Text(s.result.take(200), color = W.ink2, fontSize = 10.sp, maxLines = 3)
            }
        }
    }
}

/**
 * Bumping tick on delete makes remember read SessionStore.list() again. Otherwise the list is read
 * once each time the panel is opened.
 */
@Composable
private fun SessionList(onOpen: (String) -> Unit) {
    val tick = remember { mutableStateOf(0) }
    val list = remember(tick.value) { SessionStore.list() }
    Column(Modifier.fillMaxWidth().background(W.bg2).padding(8.dp)) {
        if (list.isEmpty()) Text("还没有保存的对话", color = W.ink3, fontSize = 11.sp)
        // Only the first 30 sessions of the list are shown.
        list.take(30).forEach { s ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(s.title, Modifier.weight(1f).clickable { onOpen(s.id) }.padding(4.dp), color = W.ink, fontSize = 12.sp, maxLines = 1)
                Text("${s.turns} 条", color = W.ink3, fontSize = 10.sp)
                Spacer(Modifier.width(6.dp))
                WUi.WChip("删") { SessionStore.delete(s.id); tick.value++ }
            }
        }
    }
}
