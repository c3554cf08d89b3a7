/*
 * App-wide home of the AI chat: the scope that outlives any one screen, the lock that runs tool
 * calls one at a time, the current runtime (one chat's lists and flags) and the turn loop.
 * startAiTurn runs one user turn on the scope: the server gate first, then rounds of system prompt,
 * history within the context window, a streamed reply with retries, and tool calls, until the model
 * answers without tools; then the session is saved, memories are extracted and a queued follow-up
 * is sent.
 */
package com.zalvebex.storyagent

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * ChatHub holds what outlives any one ChatScreen: the scope that turns run on, the tool lock and
 * the runtime on show. ChatScreen reads rt and replaces it with a fresh or loaded Rt.
 */
object ChatHub {
    /**
     * SupervisorJob keeps one failed turn from cancelling the scope, so later turns can still
     * launch. Dispatchers.Main means turn code runs on the main thread except inside its
     * withContext blocks.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 工具调用一律串行 */
    val toolGate = Mutex()

    /** 一场对话的运行时：界面消息、发给模型的消息、状态，和 sendAfterInput 交来的输入状态。 */
    class Rt {
        // Messages as shown. Each model round adds one assistant entry, and its content, reasoning
        // and steps are later replaced through copy.
        val ui = mutableStateListOf<UiMsg>()
        // Messages as sent to the model. Once a turn has started, index 0 is the system prompt,
        // followed by user, assistant and tool messages in order.
        val api = mutableStateListOf<ChatMsg>()
        val status = mutableStateOf("")
        // The stop button sets this. The turn loop checks it before each round, after a failed
        // stream and after a reply, and startAiTurn resets it to false when the turn ends.
        val cancelling = mutableStateOf(false)
        // startAiTurn clears this in its finally block. While it is true, ChatScreen's send queues
        // the text instead of starting a turn.
        val running = mutableStateOf(false)
        val input = mutableStateOf("")
        // Handed to AiNet.systemPrompt each round, so the system prompt is rebuilt from the latest
        // user message.
        val lastUser = mutableStateOf("")
        // Data URLs waiting to go with the next message. A turn refused by the gate puts the
        // removed message's images back here.
        val pendingImages = mutableStateListOf<String>()
        // Set to the creation time in milliseconds as text, so a new Rt gets its own id unless a
        // loaded session overwrites it.
        val sessionId = mutableStateOf(System.currentTimeMillis().toString())
        /** 这轮还没跑完时用户又发的一句，跑完后接着发 */
        var queued: String? = null
        var job: Job? = null
    }

    /** 当前对话 */
    var rt by mutableStateOf(Rt())
}

/** 第 attempt 次重试前等多久（ms）：1s、2s、4s… 封顶 8s。 */
internal fun retryDelay(attempt: Int): Long = minOf(8000L, 1000L shl (attempt - 1).coerceIn(0, 3))

/** 失败后自动重试的次数（网关静默另算，最多补发 2 次）。 */
private const val MAX_RETRIES = 2

/** Runs one AI turn for the current runtime; the user message is already in its lists. */
internal fun startAiTurn(
    sessionId: MutableState<String>,
    context: Context,
    toast: MutableState<String>,
    onProjectChanged: () -> Unit,
    sendNext: Ref.ObjectRef<(String) -> Unit>,
    rollbackInput: String,
) {
    // The runtime is captured once, so this turn keeps writing into the runtime it started on even
    // if ChatHub.rt is replaced meanwhile, for example by opening a saved session.
    val myRt = ChatHub.rt
    // The backend is chosen again for each turn, so a change to AiConfig.useKoog takes effect on
    // the next turn.
    AgentEngine.backend = if (AiConfig.useKoog) KoogAgentBackend() else HttpAgentBackend
    myRt.job = ChatHub.scope.launch {
        try {
            aiTurn(myRt, sessionId, context, toast, onProjectChanged, rollbackInput)
        } catch (e: Exception) {
            // Errors that reach this point after retries are used up are shown here on the status
            // line; the assistant entry already received the error text inside aiTurn.
            myRt.status.value = "出错：${e.message ?: e.javaClass.simpleName}"
        } finally {
            // This runs on failure and on stop too, so the send button comes back in every case.
            myRt.running.value = false
            myRt.cancelling.value = false
        }
        // The queued text is taken only after running is reset. When send runs again, it therefore
        // starts a new turn instead of queueing a second time.
        val next = myRt.queued
        myRt.queued = null
        if (!next.isNullOrBlank()) sendNextOnMain(sendNext, next)
    }
}

/**
 * aiTurn repeats rounds until one of three things happens: the model replies without tool calls,
 * the user stops, or the stream fails past its retries. Each round streams into its own assistant
 * entry.
 */
private suspend fun aiTurn(
    myRt: ChatHub.Rt,
    sessionId: MutableState<String>,
    context: Context,
    toast: MutableState<String>,
    onProjectChanged: () -> Unit,
    rollbackInput: String,
) {
    // 额度闸：拒绝就把这条用户消息退回输入框
    val deny = denyGate()
    if (deny != null) {
        // The role checks remove only a trailing user message, so an assistant or tool message at
        // the end is never taken out by mistake.
        if (myRt.ui.lastOrNull()?.role == "user") myRt.ui.removeAt(myRt.ui.lastIndex)
        if (myRt.api.lastOrNull()?.role == "user") myRt.pendingImages.addAll(myRt.api.removeAt(myRt.api.lastIndex).images)
        myRt.input.value = rollbackInput
        myRt.status.value = deny
        toast.value = deny
        return
    }
    val mainHandler = Handler(Looper.getMainLooper())
    // pt and ct add up the tokens of every round in this turn for the final status line, while the
    // AiConfig totals keep growing across turns.
    var pt = 0L; var ct = 0L
    while (!myRt.cancelling.value) {
        // 系统提示每轮重建，放在第 0 条
        val sys = ChatMsg("system", AiNet.systemPrompt(myRt.lastUser.value))
        if (myRt.api.firstOrNull()?.role == "system") myRt.api[0] = sys else myRt.api.add(0, sys)
        // 历史超出上下文窗口就裁到近期
        if (TokenBudget.estimate(myRt.api.toList()) + TokenBudget.toolsOverhead() > AiConfig.ctxWindow) {
            // drop(1) leaves out the old system message. Dropping leading tool messages keeps the
            // trimmed history from starting with a tool result whose assistant call was cut away.
            val kept = TokenBudget.trimHistory(myRt.api.drop(1)).dropWhile { it.role == "tool" }
            myRt.api.clear(); myRt.api.add(sys); myRt.api.addAll(kept)
        }
        // read_image 放进视野的图
        if (VisionQueue.has()) myRt.api.add(ChatMsg("user", "", images = VisionQueue.drain().toMutableList()))
        // A blank assistant entry is added before streaming starts. sIdx pins it, so retries, the
        // final reply and tool results all rewrite this same entry.
        myRt.ui.add(UiMsg("assistant"))
        val sIdx = myRt.ui.lastIndex
        val sbReason = StringBuilder(); val sbContent = StringBuilder()
        val lastUiT = Ref.LongRef()
        // attempt counts ordinary failures and silent counts SilentGatewayException resends, and
        // the two are counted apart. Two silent resends followed by three ordinary failures make
        // five requests before the error is thrown.
        var attempt = 0; var silent = 0
        var reply: ChatMsg? = null
        while (reply == null) {
            try {
                reply = withContext(Dispatchers.IO) { streamChatTurn(myRt, sbReason, sbContent, lastUiT, mainHandler, sIdx) }
            } catch (e: Exception) {
                // A failure caused by stopping leaves reply null, and the check below then ends
                // the round loop.
                if (myRt.cancelling.value) break
                if (e is SilentGatewayException && silent < 2) {
                    silent++
                    resetRetryState(myRt, silent, sbContent, sbReason, sIdx)
                    showRetryStatus(myRt, silent)
                    continue
                }
                if (attempt >= MAX_RETRIES) {
                    ZalvebexServer.report("chat", AiConfig.model, false, error = e.message ?: "")
                    myRt.ui[sIdx] = myRt.ui[sIdx].copy(content = "出错：${e.message ?: e.javaClass.simpleName}")
                    throw e
                }
                attempt++
                val code = (e as? HttpStatusException)?.code ?: -1
                val wait = retryDelay(attempt)
                showAttemptFailure(myRt, attempt, code == 429 || code == 503, wait)
                delay(wait)
                resetRetryState(myRt, attempt, sbContent, sbReason, sIdx)
            }
        }
        if (reply == null) break
        // The output regex runs before the reply is shown or stored, so the history holds the
        // rewritten text.
        reply.content = AiConfig.applyOutputRegex(reply.content)
        pt += reply.lastPromptTokens; ct += reply.lastCompletionTokens
        AiConfig.totalPromptTokens += reply.lastPromptTokens
        AiConfig.totalCompletionTokens += reply.lastCompletionTokens
        // Settings are saved every round, so the token totals persist even if a later round fails.
        AiConfig.save(context)
        ZalvebexServer.report("chat", AiConfig.model, true, (reply.lastPromptTokens + reply.lastCompletionTokens).toLong())
        var steps = reply.toolCalls.map { ToolStep(it.name, it.args) }
        myRt.ui[sIdx] = myRt.ui[sIdx].copy(content = reply.content, reasoning = reply.reasoning, steps = steps)
        myRt.api.add(reply)
        // A reply without tool calls is the final answer of the turn. Stopping also skips any
        // tools the model asked for.
        if (reply.toolCalls.isEmpty() || myRt.cancelling.value) break
        // 工具一个个跑，结果回给模型
        val before = StoryProject.projectJson()
        reply.toolCalls.forEachIndexed { i, call ->
            myRt.status.value = "🔧 ${call.name}…"
            val execAt = System.currentTimeMillis()
            val result = runToolCall(call)
            // Step i becomes a done step with its result and its start and end times. It goes into
            // a new list, so the copy below gives the entry a changed value.
            steps = steps.toMutableList().also { it[i] = ToolStep(call.name, call.args, result, true, execAt, System.currentTimeMillis()) }
            myRt.ui[sIdx] = myRt.ui[sIdx].copy(steps = steps)
            // Each result carries the call's id and name, which lets the model match it to its
            // request in the next round.
            myRt.api.add(ChatMsg("tool", result, toolCallId = call.id, name = call.name))
        }
        if (StoryProject.projectJson() != before) {
            notifyProjectChanged(onProjectChanged)
            if (AiConfig.autoSaveShared) writeSharedProject()?.let { toast.value = it }
        }
        myRt.status.value = "工具已执行完，等模型继续…"
    }
    myRt.status.value = if (myRt.cancelling.value) "已停止" else "✅ 完成（↑$pt ↓$ct tokens）"
    val title = SessionStore.titleOf(myRt.ui)
    // The session is saved after every turn, stopped ones included, under the runtime's current
    // session id.
    withContext(Dispatchers.IO) { SessionStore.save(sessionId.value, title, myRt.ui.toList(), myRt.api.toList()) }
    // 自动记忆：攒够一批对话就抽取一次
    if (AiConfig.autoMemory && !myRt.cancelling.value) {
        // This session is queued as a candidate. attemptTick runs only once pendingCount reaches
        // MemoryStore.BATCH; otherwise n is 0 and nothing is extracted.
        val n = withContext(Dispatchers.IO) { MemoryStore.enqueueCandidate(sessionId.value); if (MemoryStore.pendingCount() >= MemoryStore.BATCH) MemoryStore.attemptTick() else 0 }
        if (n > 0) {
            // The transcript holds the last BATCH*2 non-blank user and assistant messages as
            // "role: content" lines, without tool or system messages.
            val transcript = myRt.api.filter { (it.role == "user" || it.role == "assistant") && it.content.isNotBlank() }
                .takeLast(MemoryStore.BATCH * 2).joinToString("\n") { "${it.role}: ${it.content}" }
            runMemoryExtraction(myRt, extractionWindowCall(transcript))
        }
    }
}
