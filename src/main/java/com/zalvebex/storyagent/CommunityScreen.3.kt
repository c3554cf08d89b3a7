/*
 * Holds thin read and write helpers for Compose MutableState values, a parser that turns a JSON
 * array into CMsg records, and the send path for a typed message. send reads the input and token
 * states, and may open the auth prompt instead of sending. Otherwise it clears the input and
 * launches the request on ChatHub.scope, with the network call on the IO dispatcher. Back on the
 * scope's context, failures are reported only through the toast state.
 */
package com.zalvebex.storyagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Every helper pair below only reads or assigns .value, so a write is seen by any composable that
 * reads that state and triggers its recomposition.
 */
private fun getNick(nick: MutableState<String>): String = nick.value
private fun setNick(nick: MutableState<String>, value: String) { nick.value = value }

fun getAuthToken(authToken: MutableState<String>): String = authToken.value
fun setAuthToken(authToken: MutableState<String>, value: String) { authToken.value = value }
fun getAuthUser(authUser: MutableState<String>): String = authUser.value
fun setAuthUser(authUser: MutableState<String>, value: String) { authUser.value = value }
fun getAuthAdmin(authAdmin: MutableState<Boolean>): Boolean = authAdmin.value
fun setAuthAdmin(authAdmin: MutableState<Boolean>, value: Boolean) { authAdmin.value = value }
private fun getShowAuth(showAuth: MutableState<Boolean>): Boolean = showAuth.value
fun setShowAuth(showAuth: MutableState<Boolean>, value: Boolean) { showAuth.value = value }
fun getMsgs(msgs: MutableState<List<CMsg>>): List<CMsg> = msgs.value
fun setMsgs(msgs: MutableState<List<CMsg>>, list: List<CMsg>) { msgs.value = list }
private fun getOnline(online: MutableState<Int>): Int = online.value
private fun setOnline(online: MutableState<Int>, value: Int) { online.value = value }
private fun getInput(input: MutableState<String>): String = input.value
private fun setInput(input: MutableState<String>, value: String) { input.value = value }
private fun getAnnounce(announce: MutableState<String>): String = announce.value
private fun setAnnounce(announce: MutableState<String>, value: String) { announce.value = value }
private fun getToast(toast: MutableState<String>): String = toast.value
fun setToast(toast: MutableState<String>, value: String) { toast.value = value }
private fun getShowNick(showNick: MutableState<Boolean>): Boolean = showNick.value
private fun setShowNick(showNick: MutableState<Boolean>, value: Boolean) { showNick.value = value }
private fun getShowPublish(showPublish: MutableState<Boolean>): Boolean = showPublish.value
private fun setShowPublish(showPublish: MutableState<Boolean>, value: Boolean) { showPublish.value = value }
private fun getImportingCode(importingCode: MutableState<String>): String = importingCode.value
fun setImportingCode(importingCode: MutableState<String>, value: String) { importingCode.value = value }
private fun getRecallTarget(recallTarget: MutableState<CMsg?>): CMsg? = recallTarget.value
fun setRecallTarget(recallTarget: MutableState<CMsg?>, msg: CMsg?) { recallTarget.value = msg }
fun getMaxId(maxId: MutableState<Long>): Long = maxId.value
private fun setMaxId(maxId: MutableState<Long>, value: Long) { maxId.value = value }
private fun getNetOk(netOk: MutableState<Boolean>): Boolean = netOk.value
private fun setNetOk(netOk: MutableState<Boolean>, value: Boolean) { netOk.value = value }
private fun getFirstLoad(firstLoad: MutableState<Boolean>): Boolean = firstLoad.value
private fun setFirstLoad(firstLoad: MutableState<Boolean>, value: Boolean) { firstLoad.value = value }
/**
 * Builds one CMsg per object element. Missing fields fall back: id becomes 0 through optLong, kind
 * becomes "text", admin becomes false, and name gets a fixed default label.
 */
private fun parseArr(a: JSONArray): List<CMsg> {
    val out = ArrayList<CMsg>()
    for (i in 0 until a.length()) {
        // optJSONObject yields null for non-object elements, which are skipped. An array holding
        // two objects and a number therefore yields two messages.
        val o = a.optJSONObject(i) ?: continue
        out.add(CMsg(o.optLong("id"), o.optString("device"), o.optString("name", "群友"), o.optString("title", ""), o.optString("text"),
            o.optString("kind", "text"), o.optString("code"), o.optString("time"), o.optBoolean("admin", false)))
    }
    return out
}
/**
 * Needs the caller to have a non-blank token. If the token is blank, nothing is sent and the auth
 * prompt is raised instead.
 */
private fun send(input: MutableState<String>, authToken: MutableState<String>, showAuth: MutableState<Boolean>, toast: MutableState<String>) {
    // Trimming first means whitespace-only input returns here, leaving the field and all other
    // state unchanged.
    val t = getInput(input).trim(); if (t.isEmpty()) return
    // The input is not cleared on this branch, so the typed text is still there once the user has
    // signed in.
    if (getAuthToken(authToken).isBlank()) { setShowAuth(showAuth, true); return }
    // The field is emptied before the request starts, so it clears at once whatever the outcome.
    setInput(input, "")
    ChatHub.scope.launch {
        // Only the blocking request runs on the IO dispatcher. The toast updates below run after
        // withContext returns, in the scope's own context.
        val r = withContext(Dispatchers.IO) { communityRequest(t, authToken) }
        // A null reply gets a fixed failure message. A reply without a true "ok" shows its "error"
        // field, or a default. A successful reply sets no toast.
        if (r == null) setToast(toast, "发送失败：连不上社区服务器")
        else if (!r.optBoolean("ok")) setToast(toast, r.optString("error", "发送失败"))
    }
}
/**
 * These pairs follow the same pattern for the nickname, mode, user, password and busy flags.
 */
private fun getNm(nm: MutableState<String>): String = nm.value
private fun setNm(nm: MutableState<String>, value: String) { nm.value = value }
fun getMode(mode: MutableState<String>): String = mode.value
private fun setMode(mode: MutableState<String>, value: String) { mode.value = value }
fun getUser(user: MutableState<String>): String = user.value
private fun setUser(user: MutableState<String>, value: String) { user.value = value }
fun getPass(pass: MutableState<String>): String = pass.value
private fun setPass(pass: MutableState<String>, value: String) { pass.value = value }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
// Appends to the input, keeping it at most 300 characters long
private fun appendToInput(e: String, input: MutableState<String>) { setInput(input, (getInput(input) + e).take(300)) }
