/*
 * Renders a circular initial avatar whose color is chosen from the dev string's hash, and turns an
 * ISO timestamp into a short day label; the two private helpers share only the fixed color
 * palette.
 */
package com.zalvebex.storyagent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ============================================================
// 通用头像（首字母圆圈，颜色由 dev hash 决定）
// ============================================================
private val AVATAR_COLORS = listOf(
    Color(0xFFE98CA8), Color(0xFF8AB6E9), Color(0xFF9CD98A), Color(0xFFE9C28A),
    Color(0xFFB89AE9), Color(0xFF8AE9D4), Color(0xFFE98A8A), Color(0xFF8A9FE9)
)

@Composable
private fun Avatar(name: String, dev: String, size: Int = 34) {
    // The color depends only on dev's hash, so one dev keeps one color whatever name is shown.
    val c = AVATAR_COLORS[abs(dev.hashCode()) % AVATAR_COLORS.size]
    Box(Modifier.size(size.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
        // Font size scales with the diameter: 34 gives 14.28sp; a blank first character falls back
        // to "?".
        Text(name.take(1).ifBlank { "?" }, color = Color.White, fontSize = (size * 0.42).sp, fontWeight = FontWeight.Bold)
    }
}

/** 把 ISO 时间的日期前缀转成可读标签："今天"、"昨天" 或 "MM/dd" */
private fun dateLabel(t: String): String {
    // Keeps the "yyyy-MM-dd" part, which is compared as text with LocalDate's ISO strings;
    // otherwise dropping the year yields "MM/dd".
    val d = t.take(10)
    val today = java.time.LocalDate.now().toString()
    val yest = java.time.LocalDate.now().minusDays(1).toString()
    return when (d) {
        today -> "今天"
        yest -> "昨天"
        else -> d.substring(5).replace('-', '/')
    }
}

/*
 * Renders a chat room backed by a remote server. On entry it loads the announcement and message
 * history, then loops forever asking for messages newer than the highest id seen; it appends them
 * and reports that id through onSeen. Login state lives both in Compose state and in a private
 * SharedPreferences file, so a token from the auth dialog survives restarts and gates sending and
 * publishing. Nickname, login, publish and recall dialogs are driven by flag or nullable state and
 * run their network calls on ChatHub.scope with IO dispatch. Every outcome is reported through a
 * short-lived toast.
 */
@Composable
fun CommunityScreen(storyName: String, onBack: () -> Unit, onSeen: (Long) -> Unit = {}, onImported: () -> Unit = {}) {
    val ctx = LocalContext.current
    // One preferences file holds the keys nick, auth_token, auth_user and auth_admin; the states
    // below are seeded from it once per composition of this screen and written back only on the
    // nickname and auth success paths.
    val sp = remember { ctx.getSharedPreferences("zalvebex_community", Context.MODE_PRIVATE) }
    var nick by remember { mutableStateOf(sp.getString("nick", "") ?: "") }
    // A blank token means "not logged in": send, the publish button and the user chip all branch
    // on authToken.isBlank().
    val authTokenS = remember { mutableStateOf(sp.getString("auth_token", "") ?: "") }
    var authToken by authTokenS
    var authUser by remember { mutableStateOf(sp.getString("auth_user", "") ?: "") }
    var authAdmin by remember { mutableStateOf(sp.getBoolean("auth_admin", false)) }
    var showAuth by remember { mutableStateOf(false) }
    val msgsS = remember { mutableStateOf<List<CMsg>>(emptyList()) }
    var msgs by msgsS
    var online by remember { mutableStateOf(0) }
    var input by remember { mutableStateOf("") }
    var announce by remember { mutableStateOf("") }
    val toastS = remember { mutableStateOf("") }   // 空 = 不显示
    var toast by toastS
    var showNick by remember { mutableStateOf(false) }
    var showPublish by remember { mutableStateOf(false) }
    // Holds a share code tapped in a message card; non-null triggers the import effect, which also
    // sets it back to null.
    val importingCodeS = remember { mutableStateOf<String?>(null) }
    var importingCode by importingCodeS
    // Non-null while the recall dialog is open for that message; set by long-pressing any bubble.
    val recallTargetS = remember { mutableStateOf<CMsg?>(null) }
    var recallTarget by recallTargetS
    // Highest message id received so far, used as the cursor for ChatWaitRequest; 0 until the first
    // successful fetch.
    val maxIdS = remember { mutableStateOf(0L) }
    var maxId by maxIdS
    var netOk by remember { mutableStateOf(true) }
    // Stays true until the initial history fetch succeeds, so a failed first fetch keeps the
    // loading placeholder up until the poll loop delivers at least one message.
    var firstLoad by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // Drops any index that optJSONObject cannot read as an object, so malformed array entries are
    // skipped rather than failing the whole batch.
    fun parseArr(arr: JSONArray): List<CMsg> =
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { CMsg.fromJson(it) } }

    fun send() {
        // Without a token the send is refused and the login dialog opens; the typed text is kept
        // so it can be sent after logging in.
        if (authToken.isBlank()) { toast = "请先登录再发言"; showAuth = true; return }
        // Whitespace-only input returns early without clearing the field.
        val t = input.trim(); if (t.isEmpty()) return
        // The message is not appended to msgs here; it only appears once the poll loop receives it
        // from the server; a refusal or no answer is toasted.
        input = ""; ChatHub.scope.launch { val r = withContext(Dispatchers.IO) { sendToken(authTokenS, t) }
            if (r == null) toast = "发送失败：连不上社区服务器" else if (!r.optBoolean("ok")) toast = r.optString("error", "发送失败") }
    }

    // 拉公告 + 消息 + 在线数，之后持续拉新消息（失败时 3s 后重试）
    LaunchedEffect(Unit) {
        // A null announce result leaves the banner empty and does not affect netOk.
        val an = withContext(Dispatchers.IO) { AnnounceRequest()() }
        if (an != null) announce = an.optString("text", "")
        // The history response carries both "msgs" and "online"; a missing array parses as an
        // empty list.
        var r = withContext(Dispatchers.IO) { ChatAfterRequest()() }
        if (r != null) {
            msgs = parseArr(r.optJSONArray("msgs") ?: JSONArray())
            // Example: history ids 5, 6, 7 give maxId 7, which becomes the cursor for the first
            // ChatWaitRequest call.
            maxId = msgs.maxOfOrNull { it.id } ?: 0
            online = r.optInt("online", 0); netOk = true; onSeen(maxId); firstLoad = false
        } else netOk = false
        while (true) {
            // Successful responses are re-requested immediately with no pause; the 3000 ms delay
            // applies only after a null result.
            val n = withContext(Dispatchers.IO) { ChatWaitRequest(maxIdS)() }
            if (n != null) {
                val newer = parseArr(n.optJSONArray("msgs") ?: JSONArray())
                // maxId moves to the batch's own maximum: with maxId 7 and a batch of ids 8, 9,
                // the list becomes 5 through 9 and maxId becomes 9. An empty batch leaves both
                // unchanged and skips onSeen.
                if (newer.isNotEmpty()) { msgs = msgs + newer; maxId = newer.maxOfOrNull { it.id } ?: maxId; onSeen(maxId) }
                // The previous online count is the fallback when the response omits "online".
                online = n.optInt("online", online); netOk = true
            } else { netOk = false; delay(3000) }
        }
    }
    // Keyed on the list size, so this runs after appends and also after a recall shrinks the list.
    // It skips the jump while the user is dragging.
    LaunchedEffect(msgs.size) {
        // When msgs is non-empty the placeholder item is absent, so index size - 1 is the last
        // message; the bottom spacer item sits after it at index size.
        if (msgs.isNotEmpty() && !listState.isScrollInProgress) listState.scrollToItem(msgs.size - 1)
    }
    // 导入分享码
    LaunchedEffect(importingCode) { val code = importingCode ?: return@LaunchedEffect
        // fetchShareCode signals success with null (or its 「已导入…」 note) and failure with an
        // error string, which is shown as-is; on success the toast names the imported share code.
        val keep = StoryProject.projectJson()
        val res = withContext(Dispatchers.IO) { fetchShareCode(code, ctx) }; toast = res ?: "已导入「分享-$code」— 去剧情页切换开局"
        // Cleared after the import: clearing it first changes this effect's key and cancels it.
        importingCode = null
        if (res == null || res.startsWith("已导入")) {
            // 切到导入的这本：离开的那本先放回内存，bind 才把它存回它自己的文件夹
            StoryProject.loadJsonText(keep); StoryTabs.bind(ctx, "分享-$code"); onImported()
        }
    }

    // The dialog shows up to three lines of the targeted message and is dismissed before the
    // delete request starts.
    recallTarget?.let { m ->
        AlertDialog(onDismissRequest = { recallTarget = null },
            title = { Text("撤回消息") },
            text = { Text(m.text, color = Color(0xFF3A2530), fontSize = 13.sp, maxLines = 3) },
            confirmButton = { TextButton(onClick = {
                recallTarget = null
                // On success the message is removed locally by id, without waiting for the
                // poll loop; otherwise the server's error text is toasted.
                ChatHub.scope.launch { revokeMessage(m, authTokenS, msgsS, toastS) }
            }) { Text("撤回") } },
            dismissButton = { TextButton(onClick = { recallTarget = null }) { Text("取消") } })
    }

    // ── 昵称弹窗 ────────────────────────────────────────────────────────────
    if (showNick) {
        // Remembered inside the if block, so the draft resets to the saved nick each time the
        // dialog opens.
        var nm by remember { mutableStateOf(nick) }
        AlertDialog(
            onDismissRequest = { showNick = false },
            title = { Text("设置昵称") },
            text = { OutlinedTextField(value = nm, onValueChange = { nm = it.take(16) }, placeholder = { Text("昵称") }, singleLine = true) },
            confirmButton = { TextButton(onClick = {
                nick = nm.trim(); sp.edit().putString("nick", nick).apply(); showNick = false
            }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { showNick = false }) { Text("取消") } }
        )
    }

    // ── 登录/注册弹窗 ───────────────────────────────────────────────────────
    if (showAuth) {
        // These remembered fields live only while the dialog is shown, so reopening starts in
        // login mode with an empty password and the last username.
        var mode by remember { mutableStateOf("login") } // login | register
        var u by remember { mutableStateOf(authUser) }
        var p by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showAuth = false },
            title = { Text(if (mode == "login") "登录社区" else "注册社区账号", color = Color(0xFF8A4A5A), fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column {
                    // The register hint and its spacer are both gated on register mode so login
                    // mode shows no extra gap.
                    if (mode == "register") Text("注册后才能在社区发言。前 2 个注册的自动成为管理员（可删任何人的消息）。",
                        color = Color(0x998A4A5A), fontSize = 11.sp, lineHeight = 16.sp); if (mode=="register") Spacer(Modifier.height(6.dp))
                    // Usernames are capped at 16 characters as typed; the confirm button
                    // additionally needs at least 2.
                    OutlinedTextField(value = u, onValueChange = { u = it.take(16) }, placeholder = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // The password is masked and has no length cap; at least 4 characters are
                    // needed to enable the confirm button.
                    OutlinedTextField(value = p, onValueChange = { p = it }, placeholder = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                    if (busy) Text("请求中…", color = Color(0x998A4A5A), fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    busy = true
                    ChatHub.scope.launch {
                        // The same call serves both modes, selected by the current mode string; it
                        // runs on ChatHub.scope, so it is not tied to the dialog's composition.
                        val res = withContext(Dispatchers.IO) { if (mode == "register") ZalvebexServer.authRegister(u, p) else ZalvebexServer.authLogin(u, p) }
                        busy = false
                        // Success is judged only by the presence of a "token" key; any other
                        // response, or null, is treated as failure.
                        if (res != null && res.has("token")) {
                            authToken = res.optString("token"); authUser = res.optString("user", u)
                            authAdmin = res.optBoolean("admin")
                            // The token, user name and admin flag are persisted together so the
                            // next visit starts logged in.
                            sp.edit().putString("auth_token", authToken).putString("auth_user", authUser).putBoolean("auth_admin", authAdmin).apply()
                            toast = if (mode == "register") "注册成功：$authUser" + (if (authAdmin) "（你是管理员）" else "") else "登录成功：$authUser" + (if (authAdmin) "（管理员）" else "")
                            showAuth = false
                        } else toast = res?.optString("error", "请求失败（检查网络）") ?: "请求失败（检查网络）"
                    }
                }, enabled = !busy && u.length >= 2 && p.length >= 4) { Text(if (mode=="login") "登录" else "注册") }
            },
            dismissButton = { TextButton(onClick = { mode = if (mode == "login") "register" else "login" }) { Text(if (mode == "login") "注册" else "登录") } }
        )
    }

    // ── 发布剧本 ────────────────────────────────────────────────────────────
    if (showPublish) {
        // Reachable only when logged in, because the top-bar button opens the auth dialog instead
        // when the token is blank.
        AlertDialog(onDismissRequest = { showPublish = false },
            title = { Text("📜 发布到社区") },
            text = { Text("确定发布当前开局？\n\n其他人将看到标题/人设/简介，点「导入」即可一键导出该分享码到他们的收件箱，立刻切换开局。") },
            confirmButton = { TextButton(onClick = { showPublish = false
                // The task's returned status string (the share code, or why not) is toasted.
                ChatHub.scope.launch { PublishStoryAction(storyName, authTokenS, toastS)() } }) { Text("发布") } },
            dismissButton = { TextButton(onClick = { showPublish = false }) { Text("取消") } })
    }

    Box(Modifier.fillMaxSize().background(Color(0xFFFDF6F9))) {
        Column(Modifier.fillMaxSize()) {
            // ── 顶栏 ────────────────────────────────────────────────────────
            Row(Modifier.fillMaxWidth().background(Color(0xFF2F2630)).padding(10.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(Color(0x33FFFFFF)).clickable { onBack() }, contentAlignment = Alignment.Center) { Text("←", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("完蛋社区 🌸", color = Color(0xFFFF5C9E), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(6.dp))
                        // The count is hidden whenever the last request failed, even if an earlier
                        // value is still held in online.
                        Text(if (netOk) "$online 人在线" else "⚠ 连不上服务器", color = Color(if (netOk) 0x88F6EFF5 else 0xFFFF8A8A), fontSize = 10.sp)
                    }
                    // lastEvent is read as a triple of kind, success flag and millisecond
                    // timestamp; the status line shows only if under 8000 ms have passed at
                    // composition time.
                    ZalvebexServer.lastEvent?.let { ev ->
                        if (System.currentTimeMillis() - ev.third < 8000) Text(when(ev.first){"image"->if(ev.second)"🖼 生图成功" else"⚠ 生图失败";"video"->if(ev.second)"🎬 视频完成" else"⚠ 视频失败";else->if(ev.second)"💬 AI 回复完成" else"⚠ AI 调用失败"}, color = Color(if(ev.second)0xFF7DE8A8 else 0xFFFF8A8A), fontSize = 9.sp)
                    }
                }
                // One button serves two roles: it opens login when there is no token and the
                // publish confirmation otherwise.
                Box(Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0x33FF5C9E)).clickable { if (authToken.isBlank()) showAuth = true else showPublish = true }.padding(12.dp, 7.dp)) { Text("📜 发剧本", color = Color(0xFFFF9CC6), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(6.dp))
                // The chip shows the user name, starred for admins, and opens the nickname dialog
                // once logged in.
                Box(Modifier.clip(RoundedCornerShape(999.dp)).background(Color(if (authToken.isBlank()) 0x66FF5C9E else 0x33FFFFFF)).clickable { if (authToken.isBlank()) showAuth = true else showNick = true }.padding(10.dp, 7.dp)) { Text(if (authToken.isBlank()) "登录" else "$authUser${if (authAdmin) " ⭐" else ""}", color = Color(if (authToken.isBlank()) 0xFFFFF0F5 else 0xCCFFFFFF), fontSize = 12.sp, fontWeight = if (authToken.isBlank()) FontWeight.Bold else FontWeight.Normal) }
            }

            // ── 公告 ────────────────────────────────────────────────────────
            if (announce.isNotBlank()) {
                Box(Modifier.fillMaxWidth().padding(12.dp, 8.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x26FF5C9E)).padding(10.dp)) { Text("📢 $announce", color = Color(0xFFFF9CC6), fontSize = 12.sp, lineHeight = 17.sp) }
            }

            // ── 列表 ────────────────────────────────────────────────────────
            if (firstLoad && msgs.isEmpty()) {
                // The text switches to the retry notice whenever netOk is false, which the poll
                // loop sets on every failed request.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Text(if (netOk) "加载中…" else "连不上服务器，重试中…", color = Color(0x998A4A5A), fontSize = 13.sp) }
            } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(10.dp, 0.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown only after loading has finished and the list is still empty.
                if (msgs.isEmpty()) item { Text("（暂无消息 — 来做第一个发话人 ✦）", color = Color(0xFF998899), fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
                // Items are keyed by message id so recalls and appends keep each row's state
                // attached to the right message.
                itemsIndexed(msgs, key = { _, m -> m.id }) { i, m ->
                    val itemCtx = LocalContext.current
                    // The previous message drives the day separator below; the first item has none
                    // and always gets a separator.
                    val prev = msgs.getOrNull(i - 1)
                    Column {
                        // The first ten characters of disp(ts) act as the day label; a separator
                        // is drawn whenever it differs from the previous message's.
                        if (prev == null || disp(m.ts).substring(0,10) != disp(prev.ts).substring(0,10)) {
                            Text(disp(m.ts).substring(0,10), color = Color(0xFF998899), fontSize = 9.sp, modifier = Modifier.fillMaxWidth().padding(0.dp, 6.dp), textAlign = TextAlign.Center)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                            if (m.system) {
                                // System messages render as centered pills without sender or time
                                // but can still be long-pressed for recall.
                                Box(Modifier.widthIn(max = 320.dp).pointerInput(m.id){detectTapGestures(onLongPress={SetRecallTargetAction(m, recallTargetS)()})}.clip(RoundedCornerShape(999.dp)).background(Color(0x33FF9999)).padding(12.dp, 7.dp)) { Text("🔔 ${m.text}", color = Color(0xFFCCCCCC), fontSize = 11.sp, textAlign = TextAlign.Center) }
                            } else {
                                // pointerInput is keyed by the message id so the long-press
                                // handler is rebuilt only when the row shows a different message.
                                Column(Modifier.widthIn(max = 320.dp).pointerInput(m.id){detectTapGestures(onLongPress={SetRecallTargetAction(m, recallTargetS)()})}.clip(RoundedCornerShape(14.dp)).background(Color(0x11FFFFFF)).padding(10.dp, 7.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The owner flag appends a star to the sender name.
                                        Text(m.from + if (m.owner) " ⭐" else "", color = Color(0xFFCC99EE), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                        Spacer(Modifier.width(4.dp))
                                        // Characters 11 to 15 of disp(ts) are the time shown
                                        // beside the sender.
                                        Text(disp(m.ts).substring(11,16), color = Color(0xFF998899), fontSize = 8.sp)
                                    }
                                    Spacer(Modifier.height(2.dp))
                                    Text(m.text, color = Color(0xFFF5DDF9), fontSize = 12.sp)
                                    if (!m.image.isNullOrBlank()) { Spacer(Modifier.height(4.dp))
                                        // The preview link appears only for a non-blank image and
                                        // passes the item's context to showImagePreview.
                                        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x11FFFFFF)).pointerInput(m.image!!.length){detectTapGestures(onTap={showImagePreview(itemCtx,m.image!!)})}.padding(4.dp)) { Text("🖼 点击查看图片", color = Color(0xFF88CCFF), fontSize = 10.sp) } }
                                    // 任务截图（历史梦）
                                    m.share?.takeIf { !it.image.isNullOrBlank() }?.let { sh ->
                                        Spacer(Modifier.height(4.dp))
                                        // The caption prefers the share's sceneName and falls back
                                        // to its label.
                                        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x11FFFFFF)).pointerInput(sh.image!!.length){detectTapGestures(onTap={showImagePreview(itemCtx,sh.image!!)})}.padding(4.dp)) { Text("📸 查看历史梦「${sh.sceneName ?: sh.label}」", color = Color(0xFF88CCFF), fontSize = 10.sp) } }
                                    // 「点击导入剧本」卡片
                                    m.share?.takeIf { it.isScript }?.let { sh ->
                                        Spacer(Modifier.height(5.dp))
                                        // Tapping the script card stores its code in
                                        // importingCode, which hands the import to the effect
                                        // above rather than doing it here.
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.horizontalGradient(listOf(Color(0xFF3A2A1A), Color(0xFF1A1028)))).pointerInput(sh.code){detectTapGestures(onTap={SetImportingCodeAction(m, importingCodeS)()})}.padding(10.dp)) {
                                            Column {
                                                Row(verticalAlignment = Alignment.CenterVertically) { Text("📜", fontSize = 17.sp); Spacer(Modifier.width(5.dp)); Text(sh.title, color = Color(0xFFFFB347), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                                if (!sh.tagline.isNullOrBlank()) { Spacer(Modifier.height(3.dp)); Text("\"${sh.tagline}\"", color = Color(0xFFBBA0CC), fontSize = 11.sp, lineHeight = 17.sp) }
                                                Spacer(Modifier.height(3.dp))
                                                // The npc and player lines are joined with two
                                                // spaces, each shown only when non-blank, so the row
                                                // can be empty.
                                                Text(listOfNotNull(sh.npc?.takeIf{it.isNotBlank()}?.let{"🎭$it"}, sh.player?.takeIf{it.isNotBlank()}?.let{"👤$it"}).joinToString("  "), color = Color(0xFF998899), fontSize = 9.sp, maxLines = 1)
                                                if (!sh.desc.isNullOrBlank()) { Spacer(Modifier.height(3.dp)); Text(sh.desc, color = Color(0xFFBBA0CC), fontSize = 10.sp, lineHeight = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
                                                Text("👆 点击导入，一键切换此剧本", color = Color(0xFFFF9C66), fontSize = 9.sp, modifier = Modifier.padding(top = 3.dp))
                                            }
                                        }
                                    } ?: m.share?.let { sh ->
                                        // 普通分享码（历史梦）
                                        Spacer(Modifier.height(5.dp))
                                        // This branch runs only when share exists but is not a
                                        // script, since the script branch's let block yields Unit
                                        // rather than null.
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brush.horizontalGradient(listOf(Color(0x22FF7B9E), Color(0x119C6BFF)))).pointerInput(sh.code){detectTapGestures(onTap={SetImportingCodeAction(m, importingCodeS)()})}.padding(8.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) { Text("🌜", fontSize = 16.sp); Spacer(Modifier.width(5.dp))
                                                Column { Text(sh.label, color = Color(0xFFFFC6DE), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                                    // The player input line is omitted when userInput is
                                                    // null.
                                                    sh.userInput?.let { Text("玩家：\"$it\"", color = Color(0xFF998899), fontSize = 9.sp) }
                                                    Text("📤 点击导入（导出该分享码到收件箱）", color = Color(0xFFFF9C66), fontSize = 9.sp, modifier=Modifier.padding(top=3.dp)) } }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 列表底部留白
                item { Spacer(Modifier.height(2.dp)) }
            }
            }

            // ── 表情栏 ──────────────────────────────────────────────────────
            Row(Modifier.fillMaxWidth().background(Color(0xFFF5ECF0)).padding(8.dp, 6.dp).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping an emoji appends it to the end of the current input.
                listOf("😂","🤣","😭","❤️","👍","🔥","🌸","😰","😈","🎮","✨","💀").forEach { e ->
                    Box(Modifier.clip(RoundedCornerShape(11.dp)).background(Color(0x14FF5C9E)).clickable { input += e }.padding(10.dp, 8.dp)) { Text(e, fontSize = 20.sp) }
                }
            }

            // ── 输入区 ──────────────────────────────────────────────────────
            Row(Modifier.fillMaxWidth().background(Color(0xFFEFE6EC)).padding(8.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typed input is capped at 300 characters and the field grows to at most three
                // lines.
                OutlinedTextField(value = input, onValueChange = { input = it.take(300) }, modifier = Modifier.weight(1f).clip(RoundedCornerShape(999.dp)), textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 14.sp), placeholder = { Text("说点什么…") }, maxLines = 3)
                Spacer(Modifier.width(8.dp))
                // The button calls the same send() path, so the login check and empty-text check
                // apply here too.
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xFFFF5C9E)).clickable{ send() }, contentAlignment = Alignment.Center) { Text("发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }

        // ── toast ──────────────────────────────────────────────────────────
        toast.takeIf { it.isNotEmpty() }?.let {
            // Placed 90 dp above the bottom so it clears the emoji and input rows.
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xDD2F2630)).padding(16.dp, 9.dp)) { Text(it, color = Color(0xFFF6EFF5), fontSize = 12.sp) }
            // The timer is keyed by the toast text, so a different message restarts the 2600 ms
            // countdown, while setting the same text again does not.
            LaunchedEffect(it) { delay(2600); toast = "" } }
    }
}

/*
 * Holds thin read and write helpers for Compose MutableState values, a parser that turns a JSON
 * array into CMsg records, and the send path for a typed message. send reads the input and token
 * states, and may open the auth prompt instead of sending. Otherwise it clears the input and
 * launches the request on ChatHub.scope, with the network call on the IO dispatcher. Back on the
 * scope's context, failures are reported only through the toast state.
 */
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
        val r = withContext(Dispatchers.IO) { sendToken(authToken, t) }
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

/*
 * Renders one chat message bubble whose layout mirrors by ownership: others' messages sit on the
 * left with the avatar first and a sender line above, while one's own sit on the right with the
 * avatar after the bubble.
 */
// Draws one chat message with its avatar, sender line, text and time.
// A long press on one's own message recalls it.
@Composable
private fun Bubble(m: CMsg, mine: Boolean, onRecall: () -> Unit){
    // Both the row arrangement and the column's alignment follow the mine flag, so the same
    // children flip sides without separate layouts.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if(mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        if(!mine){  Avatar(m.name, m.dev); Spacer(Modifier.width(8.dp)) }
        Column(Modifier.widthIn(max = 270.dp),
            horizontalAlignment = if(mine) Alignment.End else Alignment.Start) {
            // Only others' messages get the name and title line; one's own show no sender line.
            if(!mine){
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val admin = m.admin
                    // The admin flag both prefixes a star and switches the name to bold gold.
                    Text((if(admin) "⭐" else "") + m.name,
                        color = if(admin) Color(0xFFE9A23B) else Color(0x998A4A5A), fontSize = 10.sp,
                        fontWeight = if(admin) FontWeight.Bold else FontWeight.Normal)
                    // A blank title draws no badge; the 999.dp corner radius makes a full pill.
                    if(m.title.isNotBlank()){
                        Spacer(Modifier.width(4.dp))
                        Text(m.title, color = Color(0xFFFF5C9E),
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0x15FF5C9E)).padding(horizontal = 5.dp, vertical = 1.dp),
                            fontSize = 9.sp)
                    }
                }
                Spacer(Modifier.height(3.dp))
            }
            // The top-start corner is cut to 4.dp only for others' messages, the corner nearest
            // their avatar. onClick is empty because combinedClickable requires one, and the
            // long-press handler does nothing for others' messages.
            Box(Modifier.clip(RoundedCornerShape(topStart=if(mine)14.dp else 4.dp, topEnd=14.dp, bottomEnd=14.dp, bottomStart=14.dp))
                .background(if(mine) Color(0xFFFF5C9E) else Color(0xFFFFFFFF))
                .combinedClickable(onLongClick = { if(mine) onRecall() }, onClick = {}).padding(10.dp)) {
                Text(m.text, color = if(mine) Color.White else Color(0xFF3A2530), fontSize = 14.sp, lineHeight = 20.sp)
            }
            // Keeps the first 16 characters and turns T into a space, so yyyy-MM-ddTHH:mm:ss shows
            // as yyyy-MM-dd HH:mm; shorter strings pass through whole.
            Text(m.time.take(16).replace('T',' '), color = Color(0x668A4A5A), fontSize = 9.sp, modifier = Modifier.padding(top=2.dp))
        }
        if(mine){ Spacer(Modifier.width(8.dp)); Avatar(m.name, m.dev) }
    }
}

/*
 * Renders a chat message that shares a script as a card, mirroring its layout by whether the
 * current user sent it and handing taps on the import button to the caller.
 */
// Draws a shared-script card: the sender's avatar, the share line, the script code and an
// import button.
@Composable
private fun ShareCard(m: CMsg, mine: Boolean, onImport: () -> Unit) {
    // The mine flag drives the row's arrangement and the avatar's side, so the user's own shares
    // sit at the right edge and others' at the left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // For others' messages the avatar and its gap come before the bubble; own messages get
        // them after it instead.
        if (!mine) { Avatar(m.name, m.dev); Spacer(Modifier.width(8.dp)) }
        // The bubble width is capped at 270dp, so long text wraps rather than widening the card.
        Column(Modifier.widthIn(max = 270.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // Own shares leave out the sender name and keep only the share label, while others get
            // their name and a separator in front.
            val who = if (mine) "" else "${m.name} · "
            Text("${who}分享了剧本", color = Color(0x998A4A5A), fontSize = 10.sp)
            Spacer(Modifier.height(3.dp))
            Column(Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
                Text("📜 剧本口令 ${m.code}", color = Color(0xFFFF4D94), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(m.text, color = Color(0xFF3A2530), fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Because clickable comes before padding, the whole pill, including its vertical
                // padding, takes taps. The 999dp radius rounds the ends fully at any height.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(Color(0x15FF5C9E)).clickable { onImport() }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("点我导入试玩", color = Color(0xFFFF4D94), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // This mirrors the leading avatar. For own messages the spacer and avatar follow the
        // bubble.
        if (mine) { Spacer(Modifier.width(8.dp)); Avatar(m.name, m.dev) }
    }
}

/*
 * One room message as the server sends it (an element of "msgs" from GET /chat/messages), and the
 * share card a message carries when it hands out a share code.
 */
data class CMsg(
    val id: Long, val dev: String, val name: String, val title: String, val text: String,
    val kind: String, val code: String, val time: String, val admin: Boolean,
    val ts: Long = 0L, val image: String? = null, val share: CShare? = null,
) {
    val from get() = name
    val owner get() = admin
    val system get() = kind == "system"

    companion object {
        fun fromJson(o: JSONObject) = CMsg(o.optLong("id"), o.optString("device"), o.optString("name", "群友"), o.optString("title", ""),
            o.optString("text"), o.optString("kind", "text"), o.optString("code"), o.optString("time"), o.optBoolean("admin", false),
            o.optLong("ts"), o.optStr("image"), o.optJSONObject("share")?.let { CShare.fromJson(it) })
    }
}

/** 消息里的分享卡：剧本（isScript）或普通分享码（历史梦）。 */
data class CShare(
    val code: String, val title: String, val isScript: Boolean, val label: String,
    val tagline: String? = null, val npc: String? = null, val player: String? = null, val desc: String? = null,
    val image: String? = null, val sceneName: String? = null, val userInput: String? = null,
) {
    companion object {
        fun fromJson(o: JSONObject) = CShare(o.optString("code"), o.optString("title"), o.optBoolean("script"), o.optString("label"),
            o.optStr("tagline"), o.optStr("npc"), o.optStr("player"), o.optStr("desc"),
            o.optStr("image"), o.optStr("scene_name"), o.optStr("user_input"))
    }
}

/** A missing or null key gives null. */
private fun JSONObject.optStr(k: String): String? = if (isNull(k)) null else optString(k)

/** 消息时间（epoch 毫秒）→ "yyyy-MM-dd HH:mm"：列表取前 10 位作日期分隔，11..16 位作时刻。 */
fun disp(ts: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(ts))

/** 用系统的图片查看器打开消息里的图（链接或路径）。 */
fun showImagePreview(ctx: Context, src: String) {
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(src), "image/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: ActivityNotFoundException) { }
}
