/*
 * The settings tab, laid out as TutorialDialog's first chapter tells: the AI card (AI settings and
 * model profiles), the key pool under it, the entries to MCP servers, the skill market, skills, the
 * world book and memories, and the server card (device id, server in use, LAN address, last AI
 * call, version, feedback, tutorial). SettingsSheets draws the sheets the page opens through
 * openSheet, and the shared toast line, as StoryApp overlays; ProfilesSheet, SkillsSheet and
 * MemorySheet are the small panels that reach AiConfig's profiles, Skills and MemoryStore.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AI 设置弹窗开着没有 */
val aiSettingsOpen = mutableStateOf(false)
/** 设置页和它打开的面板共用的提示条，空 = 不显示 */
val settingsToast = mutableStateOf("")

/**
 * Draws the settings page from AiConfig and ZalvebexServer values. Its buttons and chips never
 * draw a sheet themselves: they only write aiSettingsOpen or openSheet, and StoryApp's overlays
 * react to those. Every server call runs on Dispatchers.IO and reports its outcome through
 * settingsToast.
 */
@Composable
fun SettingsTab() {
    // The scope belongs to this composable, so a sync or feedback send that is still running is
    // cancelled when the settings tab leaves composition, and its toast never appears.
    val scope = rememberCoroutineScope()
    // The message goes to the shared settingsToast. SettingsSheets draws that line and clears it,
    // so the message stays visible over whichever tab is shown next.
    val toast: (String) -> Unit = { settingsToast.value = it }
    // AiConfig 不是 Compose 状态：弹窗或面板关上时重读一次
    val cur = remember(aiSettingsOpen.value, openSheet.value) { AiConfig.model to AiConfig.baseUrl }
    // The typed address stays local until "保存并重连" hands it to ZalvebexServer.saveLan.
    var lan by remember { mutableStateOf(ZalvebexServer.lanOverride) }
    // This value is read once and refreshed only after a sync finishes.
    var base by remember { mutableStateOf(ZalvebexServer.currentBase) }
    var feedback by remember { mutableStateOf("") }
    var version by remember { mutableStateOf("…") }
    // The fetch runs each time the tab enters composition, so it repeats on every return to
    // settings. If the call gives null, the page shows "连不上服务器". Otherwise version and notes are
    // joined with a space and trimmed, so an empty notes field leaves no trailing space: "1.2"
    // with empty notes shows "1.2".
    LaunchedEffect(Unit) {
        version = withContext(Dispatchers.IO) { ZalvebexServer.versionInfo() }
            ?.let { (it.optString("version") + " " + it.optString("notes")).trim() } ?: "连不上服务器"
    }
    Column(Modifier.fillMaxSize()) {
        WUi.WTopBar("设置")
        // weight(1f) gives the scrolling column a bounded height under the top bar, which
        // verticalScroll needs.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            WUi.WSectionTitle("AI 模型")
            WUi.GlassCard(Modifier.fillMaxWidth()) {
                Text(cur.first.ifBlank { "未选模型" }, color = W.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(cur.second, color = W.ink3, fontSize = 10.sp, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Closing the dialog flips aiSettingsOpen back, which re-keys cur so the card
                    // rereads AiConfig.
                    WUi.WBtn("AI 设置") { aiSettingsOpen.value = true }
                    // When the sheet sets openSheet back to null, the key changes and cur is
                    // recomputed.
                    WUi.WBtn("模型方案", style = 1) { openSheet.value = "profiles" }
                }
            }
            // KeyPoolSection gets the same toast, so its messages use the shared line.
            KeyPoolSection(toast)

            WUi.WSectionTitle("扩展")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each key must match a branch in SettingsSheets' when. A key with no matching
                // branch opens nothing.
                listOf("🔌 MCP 服务器" to "mcp", "🧩 技能市场" to "market", "🛠 技能" to "skills",
                    "📖 世界书" to "worldbook", "🧠 记忆" to "memory").forEach { (label, sheet) ->
                    WUi.WChip(label) { openSheet.value = sheet }
                }
            }

            WUi.WSectionTitle("服务器")
            WUi.GlassCard(Modifier.fillMaxWidth()) {
                Text("设备 ID：${ZalvebexServer.deviceId}", color = W.ink2, fontSize = 11.sp)
                Text("当前服务器：$base", color = W.ink2, fontSize = 11.sp)
                // The triple holds a label, a success flag shown as ✓ or ✗, and a millisecond
                // timestamp. The timestamp is formatted in the device time zone, with Locale.ROOT
                // so the digits don't change with the device language.
                val ev = ZalvebexServer.lastEvent
                Text("最近一次 AI 调用：" + if (ev == null) "还没有" else "${ev.first} ${if (ev.second) "✓" else "✗"} " +
                    SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date(ev.third)), color = W.ink2, fontSize = 11.sp)
                Text("版本：$version", color = W.ink2, fontSize = 11.sp)
                OutlinedTextField(lan, { lan = it }, Modifier.fillMaxWidth(), singleLine = true,
                    textStyle = TextStyle(fontSize = 12.sp), label = { Text("局域网服务器（IP:端口）", fontSize = 11.sp) })
                // saveLan runs at once on the click, and only sync goes to the IO thread. A result
                // of "ok" counts as connected; any other string is shown as the reason. base is
                // reread whether the sync worked or not.
                WUi.WBtn("保存并重连", style = 1) {
                    ZalvebexServer.saveLan(lan)
                    scope.launch {
                        val r = withContext(Dispatchers.IO) { ZalvebexServer.sync() }
                        base = ZalvebexServer.currentBase
                        toast(if (r == "ok") "已连上：$base" else "连不上（$r）")
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(feedback, { feedback = it }, Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 12.sp), label = { Text("意见反馈", fontSize = 11.sp) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    WUi.WBtn("发送反馈", style = 1) {
                        // Blank feedback is dropped silently, with no request and no toast.
                        val t = feedback.trim()
                        if (t.isNotEmpty()) scope.launch {
                            val ok = withContext(Dispatchers.IO) { ZalvebexServer.feedback(t) }
                            // The draft is cleared only on success, so a failed send keeps it for
                            // a retry.
                            if (ok) feedback = ""
                            toast(if (ok) "已发送，谢谢反馈" else "发送失败，稍后再试")
                        }
                    }
                    // StoryApp shows TutorialDialog whenever Help.page is set.
                    WUi.WBtn("📘 使用教程", style = 1) { Help.open(Help.CONFIG) }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** The sheet openSheet names, and the toast line, drawn over the tabs. */
@Composable
fun SettingsSheets() {
    // Sets openSheet to null, which closes whichever sheet is drawn and also re-keys SettingsTab's
    // cur.
    val close = { openSheet.value = null }
    val toast: (String) -> Unit = { settingsToast.value = it }
    // "image" has no branch here because StoryApp draws ImageGenSheet for it. null, or any
    // unmatched key, draws nothing.
    when (openSheet.value) {
        "mcp" -> McpSheet(onDismiss = close)
        "market" -> MarketSheet(onDismiss = close, onToast = toast)
        "worldbook" -> WorldBookSheet(onDismiss = close)
        "profiles" -> ProfilesSheet(close, toast)
        "skills" -> SkillsSheet(close, toast)
        "memory" -> MemorySheet(close, toast)
    }
    val t = settingsToast.value
    // The effect is keyed on the text, so each new message restarts the 3000 ms timer. Sending the
    // same text again while it is still shown does not restart it. Clearing the text relaunches
    // the effect, which then does nothing.
    LaunchedEffect(t) { if (t.isNotEmpty()) { delay(3000); settingsToast.value = "" } }
    if (t.isNotEmpty()) Box(Modifier.fillMaxWidth().padding(top = 48.dp), contentAlignment = Alignment.TopCenter) {
        Text(t, Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xE6202633)).padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.White, fontSize = 12.sp)
    }
}

/** Bottom sheet in the look of McpSheet / WorldBookSheet: scrim, title row, scrolling body. */
@Composable
private fun Sheet(title: String, onDismiss: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    // A tap on the dimmed area calls onDismiss. The panel is anchored to the bottom.
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        // The panel takes 85% of the height. Only the inner body column scrolls, so the title row
        // with "关闭" stays in place.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.85f).clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9)).clickable(enabled = false) {}.padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Color(0xFF8A4A5A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("关闭", Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onDismiss).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFFE5526E), fontSize = 12.sp)
            }
            // The body runs in ColumnScope, so callers place rows directly without their own
            // Column.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), content = body)
        }
    }
}

@Composable
private fun Act(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // The padding before clip gives a gap from the previous item, and the padding after clickable
    // widens the tap area inside the pill. danger changes only the text colour.
    Text(text, Modifier.padding(start = 6.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x22E98CA8))
        .clickable(onClick = onClick).padding(horizontal = 9.dp, vertical = 5.dp),
        color = if (danger) Color(0xFFE53935) else Color(0xFF7A3A4A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Head(text: String) =
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), color = Color(0xFF8A4A5A), fontSize = 13.sp, fontWeight = FontWeight.Bold)

@Composable
private fun Line(text: String, sub: String = "", bold: Boolean = false, modifier: Modifier = Modifier) = Column(modifier) {
    Text(text, color = Color(0xFF3F2A32), fontSize = 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    // The subtitle appears only when it is not blank, cut to two lines.
    if (sub.isNotBlank()) Text(sub, color = Color(0x998A4A5A), fontSize = 10.sp, maxLines = 2)
}

/**
 * lines == 1 gives a single-line field. A larger count allows several lines and sets that count as
 * the minimum height.
 */
@Composable
private fun Field(label: String, value: String, lines: Int = 1, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = lines == 1, minLines = lines,
        textStyle = TextStyle(fontSize = 12.sp), label = { Text(label, fontSize = 10.sp) })

/** 模型方案：我的方案（切换 / 改 / 删 / 存当前）、一键切换、内置预设、导入配置、自检。 */
@Composable
private fun ProfilesSheet(onDismiss: () -> Unit, onToast: (String) -> Unit) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // tick is a refresh counter: list is reread from AiConfig.profileList only when tick changes.
    // Every action that alters profiles goes through done, which shows the message and bumps tick.
    var tick by remember { mutableStateOf(0) }
    val list = remember(tick) { AiConfig.profileList(ctx) }
    var newLabel by remember { mutableStateOf("") }
    var paste by remember { mutableStateOf("") }
    // null means no search has run yet. An empty list means the search found nothing, and the two
    // are drawn differently below.
    var found by remember { mutableStateOf<List<AiConfig.FoundCfg>?>(null) }
    // The e* buffers hold copies, so typing changes nothing until "保存修改".
    var editing by remember { mutableStateOf<AiConfig.ModelProfile?>(null) }
    var eLabel by remember { mutableStateOf("") }; var eUrl by remember { mutableStateOf("") }
    var eKey by remember { mutableStateOf("") }; var eModel by remember { mutableStateOf("") }
    fun done(msg: String) { onToast(msg); tick++ }

    Sheet("🧠 模型方案", onDismiss) {
        Line("当前：${AiConfig.model.ifBlank { "未选模型" }}", AiConfig.baseUrl, bold = true)
        Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState())) {
            Act("🔍自检") {
                onToast("自检中…")
                scope.launch {
                    // The key from KeyPool.peekKey is probed on the IO thread. The result pair
                    // chooses the ✅ or ❌ prefix on the message.
                    val (ok, msg) = withContext(Dispatchers.IO) { AiClient.probeKey(KeyPool.peekKey()) }
                    onToast((if (ok) "✅ " else "❌ ") + msg)
                }
            }
            // The check mark comes from isQuick at composition, and applyQuick returns the text
            // that done shows.
            Act((if (AiConfig.isQuick(AiConfig.GLM_MODEL)) "✓ " else "") + "GLM 5.3 Flash") { done(AiConfig.applyQuick(ctx, AiConfig.GLM_MODEL)) }
            Act((if (AiConfig.isQuick(AiConfig.NV_ULTRA)) "✓ " else "") + "NVIDIA Ultra550B") { done(AiConfig.applyQuick(ctx, AiConfig.NV_ULTRA)) }
        }

        Head("我的方案")
        if (list.isEmpty()) Line("还没有方案：把当前设置存成一个，或装个预设 / 导入配置。")
        list.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // "● " marks the profile whose id equals curProfileId. Tapping the text applies
                // that profile.
                Line((if (p.id == AiConfig.curProfileId) "● " else "") + p.label, p.model + " · " + p.baseUrl, bold = true,
                    modifier = Modifier.weight(1f).clickable { AiConfig.applyProfile(ctx, p); done("已切到「${p.label}」") })
                // Tapping another row's "改" overwrites the buffers and discards unsaved edits.
                Act("改") { editing = p; eLabel = p.label; eUrl = p.baseUrl; eKey = p.apiKey; eModel = p.model }
                Act("删", danger = true) { AiConfig.deleteProfile(ctx, p.id); done("已删除「${p.label}」") }
            }
        }
        editing?.let { p ->
            Field("方案名", eLabel) { eLabel = it }
            Field("Base URL", eUrl) { eUrl = it }
            Field("API Key", eKey) { eKey = it }
            Field("模型", eModel) { eModel = it }
            Row(Modifier.padding(top = 4.dp)) {
                // All fields are trimmed before saving, and the toast uses the trimmed label.
                Act("保存修改") { AiConfig.updateProfile(ctx, p.id, eLabel.trim(), eUrl.trim(), eKey.trim(), eModel.trim()); editing = null; done("已更新「${eLabel.trim()}」") }
                Act("取消") { editing = null }
            }
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field("新方案名", newLabel) { newLabel = it } }
            Act("存为方案") {
                // The current settings are saved, not the edit buffers. A blank name falls back to
                // the model id after its last "/": "org/model-x" gives "model-x", and an id with
                // no slash is used whole.
                AiConfig.saveProfile(ctx, newLabel.trim().ifBlank { AiConfig.model.substringAfterLast("/") })
                newLabel = ""; done("已把当前设置存成方案")
            }
        }

        Head("🧩一键预设")
        AiConfig.builtinPresets().forEachIndexed { i, pr ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name falls back from label to model to a one-based "预设 n".
                Line(pr.label.ifBlank { pr.model.ifBlank { "预设 ${i + 1}" } }, pr.hint, modifier = Modifier.weight(1f))
                Act("装上") { done(AiConfig.installPreset(ctx, pr)) }
            }
        }

        Head("📥导入配置")
        Row {
            // The file search runs on IO, and the result replaces found.
            Act("🔍找配置文件") { scope.launch { found = withContext(Dispatchers.IO) { AiConfig.discoverConfigFiles(ctx) } } }
            Act("📝生成模板") { onToast(AiConfig.writeTemplateToDownload()) }
        }
        found?.let { fs ->
            if (fs.isEmpty()) Line("Download 和应用目录里没找到配置文件")
            fs.forEach { f ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Line(f.name, "${f.count} 个方案 · ${f.path}", modifier = Modifier.weight(1f))
                    // The file is read whole when tapped, and importAndApplyJson's returned
                    // message goes through done.
                    Act("导入") { done(AiConfig.importAndApplyJson(ctx, File(f.path).readText())) }
                }
            }
        }
        Head("📋粘贴导入")
        Field("粘贴收到的 JSON 配置", paste, lines = 3) { paste = it }
        Row(Modifier.padding(top = 4.dp)) {
            // A blank paste is ignored. The box is cleared after any import attempt, whatever
            // message comes back.
            Act("导入并启用") { if (paste.isNotBlank()) { done(AiConfig.importAndApplyJson(ctx, paste)); paste = "" } }
        }
    }
}

/** 技能：全部技能，开关 = AiConfig.skills（默认启用），自定义技能可删。 */
@Composable
private fun SkillsSheet(onDismiss: () -> Unit, onToast: (String) -> Unit) {
    val ctx = LocalContext.current
    var tick by remember { mutableStateOf(0) }
    // The skill list is reread only when tick changes.
    val all = remember(tick) { Skills.all() }
    Sheet("🛠 技能", onDismiss) {
        Line("AI 的系统提示里带着全部技能的目录，按需激活；开着的是默认启用的。装的和存的技能可以删。")
        all.forEach { sk ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Line(sk.name.ifBlank { sk.id }, sk.desc, bold = true, modifier = Modifier.weight(1f))
                // The switch is on exactly when the id is in AiConfig.skills. Each toggle edits
                // that set, saves it with AiConfig.save, and bumps tick.
                Switch(sk.id in AiConfig.skills, { on ->
                    if (on) AiConfig.skills.add(sk.id) else AiConfig.skills.remove(sk.id)
                    AiConfig.save(ctx); tick++
                })
                // Only ids starting with "file_" get a delete action.
                if (sk.id.startsWith("file_")) Act("删", danger = true) {
                    val ok = Skills.remove(sk.id)
                    // The id is dropped from the enabled set only when removal succeeds. On
                    // failure the toast shows sk.src, and tick is bumped either way.
                    if (ok) { AiConfig.skills.remove(sk.id); AiConfig.save(ctx) }
                    onToast(if (ok) "已删除技能「${sk.name}」" else "删不掉：${sk.src}"); tick++
                }
            }
        }
    }
}

/** 记忆：用户档案 + 长期记忆（置顶 / 删 / 清空）。 */
@Composable
private fun MemorySheet(onDismiss: () -> Unit, onToast: (String) -> Unit) {
    var tick by remember { mutableStateOf(0) }
    val mems = remember(tick) { MemoryStore.all() }
    // Both values are reread together whenever tick changes.
    val profile = remember(tick) { MemoryStore.profileDoc() }
    Sheet("🧠 记忆", onDismiss) {
        if (profile.isNotBlank()) { Head("用户档案"); Line(profile) }
        Head("长期记忆（${mems.size} 条，置顶的优先带给 AI）")
        mems.forEach { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                // The subtitle lists the memory's links joined by two spaces.
                Line((if (m.pinned) "📌 " else "") + "[${m.category}] ${m.content}", MemoryStore.linksOf(m.id).joinToString("  "),
                    modifier = Modifier.weight(1f))
                Act(if (m.pinned) "取消置顶" else "置顶") { MemoryStore.togglePin(m.id); tick++ }
                Act("删", danger = true) { MemoryStore.remove(m.id); tick++ }
            }
        }
        // The clear action shows only when there is at least one memory.
        if (mems.isNotEmpty()) Row(Modifier.padding(top = 8.dp)) {
            Act("清空全部记忆", danger = true) { MemoryStore.clearAll(); tick++; onToast("记忆已清空") }
        }
    }
}
