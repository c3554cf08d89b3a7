/*
 * Sends the runtime's API message list to the backend, with tool specs only when tools are
 * enabled, and adds the streamed reasoning and content chunks to the caller's builders. Each
 * update may post a refresh to the main handler, which rewrites the UI message at sIdx with the
 * text so far and any live tool-call steps and sets a status line. lastUiT is the throttle clock
 * kept between updates, and the backend polls the runtime's cancelling flag to stop early.
 */
package com.zalvebex.storyagent

import android.os.Handler
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Runs one streamed chat turn and mirrors the stream into the UI message at [sIdx]. */
internal suspend fun streamChatTurn(
    myRt: ChatHub.Rt,
    sbReason: StringBuilder,
    sbContent: StringBuilder,
    lastUiT: Ref.LongRef,
    mainHandler: Handler,
    sIdx: Int,
): ChatMsg = AgentEngine.backend.chat(
    messages = myRt.api.toList(),
    tools = if (AiConfig.enableTools) StoryTools.specs(!AiConfig.lazyTools || AiConfig.beginner) else null,
    onDelta = { r, c, tcs0 ->
        // Stream-driven UI updates (throttled to one per 32 ms unless tool calls are streaming).
        if (r.isNotEmpty()) sbReason.append(r)
        if (c.isNotEmpty()) sbContent.append(c)
        val nowT = SystemClock.elapsedRealtime()
        val tick = nowT - lastUiT.element >= 32
        if (tick) lastUiT.element = nowT
        if (tick || tcs0.isNotEmpty()) {
            // The builders are read when the posted block runs, not when it is posted, so each
            // refresh shows all text received by then.
            mainHandler.post {
                // The UI list may have shrunk before this runs, so an index past its end is
                // skipped.
                if (sIdx >= myRt.ui.size) return@post
                val tgt = myRt.ui[sIdx]
                // Once every step is marked done, the message is left alone so late chunks don't
                // replace finished steps.
                val allDone = tgt.steps.isNotEmpty() && tgt.steps.all { it.done }
                if (!allDone) {
                    val st = myRt.status.value
                    // Statuses with these prefixes are cleared once new output streams in.
                    if (st.startsWith("工具已执行完") || st.startsWith("✅")
                        || st.startsWith("🔄") || st.startsWith("⚠ 网关")) {
                        myRt.status.value = ""
                    }
                    var m: UiMsg = myRt.ui[sIdx]
                    if (sbReason.isNotEmpty()) m = m.copy(reasoning = sbReason.toString())
                    if (sbContent.isNotEmpty()) m = m.copy(content = sbContent.toString())
                    if (tcs0.isNotEmpty()) {
                        // Calls with neither a name nor args yet are dropped, and the step list is
                        // replaced as a whole on every update.
                        val live = tcs0.filter { it.name.isNotBlank() || it.args.isNotBlank() }
                        if (live.isNotEmpty()) {
                            m = m.copy(steps = live.map { ToolStep(name = it.name, args = it.args) })
                            // For example, two calls whose args are 10 and 25 characters long give
                            // 35.
                            val totalChars = live.sumOf { it.args.length }
                            // Args count as written once every non-blank args string parses as JSON.
                            val argsDone = live.all { c ->
                                c.args.isBlank() || try { JSONObject(c.args); true } catch (e: Exception) { false }
                            }
                            myRt.status.value = if (argsDone) {
                                "✍ 参数已写完（${totalChars} 字符），等模型收尾…"
                            } else {
                                "✍ AI 正在写工具参数（${live.size} 个 · ${totalChars} 字符）…"
                            }
                        }
                    }
                    // A new copy is stored so that observers of the list see a change.
                    myRt.ui[sIdx] = m
                }
            }
        }
    },
    isCancelled = { myRt.cancelling.value },
)
