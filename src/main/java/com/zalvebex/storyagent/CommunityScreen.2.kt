/*
 * Renders a chat room backed by a remote server. On entry it loads the announcement and message
 * history, then loops forever asking for messages newer than the highest id seen; it appends them
 * and reports that id through onSeen. Login state lives both in Compose state and in a private
 * SharedPreferences file, so a token from the auth dialog survives restarts and gates sending and
 * publishing. Nickname, login, publish and recall dialogs are driven by flag or nullable state and
 * run their network calls on ChatHub.scope with IO dispatch. Every outcome is reported through a
 * short-lived toast.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun CommunityScreen(storyName: String, onBack: () -> Unit, onSeen: (Long) -> Unit = {}) {
    val ctx = LocalContext.current
    // One preferences file holds the keys nick, auth_token, auth_user and auth_admin; the states
    // below are seeded from it once per composition of this screen and written back only on the
    // nickname and auth success paths.
    val sp = remember { ctx.getSharedPreferences("zalvebex_community", Context.MODE_PRIVATE) }
    var nick by remember { mutableStateOf(sp.getString("nick", "") ?: "") }
    // A blank token means "not logged in": send, the publish button and the user chip all branch
    // on authToken.isBlank().
    var authToken by remember { mutableStateOf(sp.getString("auth_token", "") ?: "") }
    var authUser by remember { mutableStateOf(sp.getString("auth_user", "") ?: "") }
    var authAdmin by remember { mutableStateOf(sp.getBoolean("auth_admin", false)) }
    var showAuth by remember { mutableStateOf(false) }
    var msgs by remember { mutableStateOf<List<CMsg>>(emptyList()) }
    var online by remember { mutableStateOf(0) }
    var input by remember { mutableStateOf("") }
    var announce by remember { mutableStateOf("") }
    var toast by remember { mutableStateOf<String?>(null) }
    var showNick by remember { mutableStateOf(false) }
    var showPublish by remember { mutableStateOf(false) }
    // Holds a share code tapped in a message card; non-null triggers the import effect, which also
    // sets it back to null.
    var importingCode by remember { mutableStateOf<String?>(null) }
    // Non-null while the recall dialog is open for that message; set by long-pressing any bubble.
    var recallTarget by remember { mutableStateOf<CMsg?>(null) }
    // Highest message id received so far, used as the cursor for fetchNewer; 0 until the first
    // successful fetch.
    var maxId by remember { mutableStateOf(0L) }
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
        // from the server.
        input = ""; postMsg("", t, null, authToken)
    }

    // 拉公告 + 消息 + 在线数，之后持续拉新消息（失败时 3s 后重试）
    LaunchedEffect(Unit) {
        // A null announce result leaves the banner empty and does not affect netOk.
        val an = withContext(Dispatchers.IO) { fetchAnnounce() }
        if (an != null) announce = an.optString("text", "")
        // The history response carries both "msgs" and "online"; a missing array parses as an
        // empty list.
        var r = withContext(Dispatchers.IO) { fetchMessages() }
        if (r != null) {
            msgs = parseArr(r.optJSONArray("msgs") ?: JSONArray())
            // Example: history ids 5, 6, 7 give maxId 7, which becomes the cursor for the first
            // fetchNewer call.
            maxId = msgs.maxOfOrNull { it.id } ?: 0
            online = r.optInt("online", 0); netOk = true; onSeen(maxId); firstLoad = false
        } else netOk = false
        while (true) {
            // Successful responses are re-requested immediately with no pause; the 3000 ms delay
            // applies only after a null result.
            val n = withContext(Dispatchers.IO) { fetchNewer(maxId) }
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
    LaunchedEffect(importingCode) { val code = importingCode ?: return@LaunchedEffect; importingCode = null
        // importCode signals success with null and failure with an error string, which is shown
        // as-is; on success the toast names the imported share code.
        val res = withContext(Dispatchers.IO) { importCode(code, ctx) }; toast = res ?: "已导入「分享-$code」— 去剧情页切换开局"
    }

    // The dialog shows up to three lines of the targeted message and is dismissed before the
    // delete request starts.
    recallTarget?.let { m ->
        AlertDialog(onDismissRequest = { recallTarget = null },
            title = { Text("撤回消息") },
            text = { Text(m.text, color = Color(0xFF3A2530), fontSize = 13.sp, maxLines = 3) },
            confirmButton = { TextButton(onClick = {
                val mid = m.id; recallTarget = null
                ChatHub.scope.launch {
                    // The id and token are captured before launching; the call returns a pair
                    // whose first element is success and whose second is the error text.
                    val res = withContext(Dispatchers.IO) { deleteMsg(mid, authToken) }
                    // On success the message is removed locally by id, without waiting for the
                    // poll loop.
                    if (res.first) msgs = msgs.filter { it.id != mid } else toast = res.second
                }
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
                        val res = withContext(Dispatchers.IO) { ZalvebexServer.postAuth(mode, u, p) }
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
                        } else toast = res?.optString("err", "请求失败（检查网络）") ?: "请求失败（检查网络）"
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
                ChatHub.scope.launch {
                    // publishScript follows the same contract as importCode: null means success,
                    // otherwise the returned string is toasted.
                    val res = withContext(Dispatchers.IO) { publishScript(storyName, authToken) }
                    toast = res ?: "✅ 已发布剧本「$storyName」到社区！"
                } }) { Text("发布") } },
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
                                Box(Modifier.widthIn(max = 320.dp).pointerInput(m.id){detectTapGestures(onLongPress={recallTarget=m})}.clip(RoundedCornerShape(999.dp)).background(Color(0x33FF9999)).padding(12.dp, 7.dp)) { Text("🔔 ${m.text}", color = Color(0xFFCCCCCC), fontSize = 11.sp, textAlign = TextAlign.Center) }
                            } else {
                                // pointerInput is keyed by the message id so the long-press
                                // handler is rebuilt only when the row shows a different message.
                                Column(Modifier.widthIn(max = 320.dp).pointerInput(m.id){detectTapGestures(onLongPress={recallTarget=m})}.clip(RoundedCornerShape(14.dp)).background(Color(0x11FFFFFF)).padding(10.dp, 7.dp)) {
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
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brush.horizontalGradient(listOf(Color(0xFF3A2A1A), Color(0xFF1A1028)))).pointerInput(sh.code){detectTapGestures(onTap={importingCode=sh.code})}.padding(10.dp)) {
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
                                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brush.horizontalGradient(listOf(Color(0x22FF7B9E), Color(0x119C6BFF)))).pointerInput(sh.code){detectTapGestures(onTap={importingCode=sh.code})}.padding(8.dp)) {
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
        toast?.let {
            // Placed 90 dp above the bottom so it clears the emoji and input rows.
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 90.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xDD2F2630)).padding(16.dp, 9.dp)) { Text(it, color = Color(0xFFF6EFF5), fontSize = 12.sp) }
            // The timer is keyed by the toast text, so a different message restarts the 2600 ms
            // countdown, while setting the same text again does not.
            LaunchedEffect(it) { delay(2600); toast = null } }
    }
}
