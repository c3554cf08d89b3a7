/*
 * Shows an Android Compose dialog for editing the AI client's settings. When the dialog opens,
 * each setting is copied from AppPrefs into local Compose state. The AiField and AiSwitch helpers
 * render those values and pass edits back through their callbacks. Save calls persist, which
 * writes every state value back to AppPrefs and then closes the dialog. Cancel or an outside
 * dismiss only closes it, dropping unsaved edits, except for a few switches that write straight to
 * AppPrefs when toggled. The test button saves first and then runs the connection test in a
 * coroutine, reporting the result through onToast.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Labelled text field that holds no state of its own: the caller passes the value and receives
 * every edit through onChange. The lines parameter chooses single-line or multi-line mode and sets
 * the minimum height, and password masks the text.
 */
@Composable
fun AiField(label: String, value: String, lines: Int = 1, password: Boolean = false, onChange: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = Color(0xFF8A4A5A), fontSize = 11.sp)
        // When lines is above 1, the minimum height is 24 dp per line, so 3 lines gives 72 dp. A
        // single line gets a 52 dp minimum and singleLine is true, which keeps the field to one
        // line.
        OutlinedTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = if (lines > 1) (24 * lines).dp else 52.dp),
            textStyle = TextStyle(fontSize = 12.sp), singleLine = lines == 1,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFFE98CA8), unfocusedBorderColor = Color(0x55E98CA8))
        )
    }
}

/**
 * Stateless labelled switch row. The label takes weight 1f, so it fills the space to the left and
 * the switch stays at the right edge.
 */
@Composable
fun AiSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFF5A2A3A), fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * onDismiss closes the dialog, onToast shows short status messages, and onOpenProfiles is called
 * when the profiles header is tapped.
 */
@Composable
fun AiSettingsDialog(onDismiss: () -> Unit, onToast: (String) -> Unit, onOpenProfiles: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The prefs object and the language flag are remembered, so they are read once when the dialog
    // enters composition and not again while it stays open.
    val sp = remember { AppPrefs(context) }
    val isEn = remember { SystemMessages.isEn(LanguageManager.getLang(context)) }

    // Each field starts from its stored value and lives only as long as the dialog. Apart from the
    // switches that write directly, nothing reaches AppPrefs until persist runs.
    var baseUrl by remember { mutableStateOf(sp.baseUrl) }
    var apiKey by remember { mutableStateOf(sp.apiKey) }
    var model by remember { mutableStateOf(sp.model) }
    var temperature by remember { mutableStateOf(sp.temperature) }
    // A null stored effort starts as "auto", and Save then stores "auto" explicitly.
    var effortId by remember { mutableStateOf(sp.thinkingEffort ?: "auto") }
    var stream by remember { mutableStateOf(sp.streamingEnabled) }
    var showReasoning by remember { mutableStateOf(sp.showReasoning) }
    var injectContext by remember { mutableStateOf(sp.injectStoryContext) }
    var enableTools by remember { mutableStateOf(sp.enableTools) }
    var autoSave by remember { mutableStateOf(sp.autoSaveWrites) }
    var systemExtra by remember { mutableStateOf(sp.systemPromptExtra) }
    var customParams by remember { mutableStateOf(sp.customParams) }
    var extraHeaders by remember { mutableStateOf(sp.customHeaders) }
    var outputRegex by remember { mutableStateOf(sp.outputRegexStrip) }
    // Numeric settings are edited as text so the user can type partial or blank input. persist
    // converts them back to integers.
    var thinkingLevel by remember { mutableStateOf(sp.thinkingEffortLevel.toString()) }
    var useManualPreset by remember { mutableStateOf(sp.useManualPreset) }
    var ctxWindowTxt by remember { mutableStateOf(sp.ctxWindowTokens.toString()) }
    var maxTokensTxt by remember { mutableStateOf(sp.maxOutputTokens.toString()) }
    var timeoutTxt by remember { mutableStateOf(sp.requestTimeoutSec.toString()) }
    var useKoog by remember { mutableStateOf(sp.useKoogAgent) }
    var autoMemory by remember { mutableStateOf(sp.autoMemoryEnabled) }
    var beginner by remember { mutableStateOf(sp.beginnerMode) }
    var lazyTools by remember { mutableStateOf(sp.lazyLoadTools) }

    // Writes the current field values back to the stored preferences.
    fun persist() {
        // persist builds a fresh AppPrefs rather than reusing sp. The integer fallbacks below read
        // the currently stored values through this instance.
        val prefs = AppPrefs(context)
        prefs.baseUrl = baseUrl
        prefs.apiKey = apiKey
        prefs.model = model
        // Temperature is stored as the raw text, with no parsing or range check here.
        prefs.temperature = temperature
        prefs.thinkingEffort = effortId
        prefs.streamingEnabled = stream
        prefs.showReasoning = showReasoning
        prefs.injectStoryContext = injectContext
        prefs.enableTools = enableTools
        prefs.autoSaveWrites = autoSave
        prefs.systemPromptExtra = systemExtra
        prefs.customParams = customParams
        prefs.customHeaders = extraHeaders
        prefs.outputRegexStrip = outputRegex
        // Text that does not parse as an integer keeps what is already stored: "abc" or an empty
        // field leaves the old level, while "2" stores 2. The three numeric fields below follow
        // the same fallback.
        prefs.thinkingEffortLevel = thinkingLevel.toIntOrNull() ?: prefs.thinkingEffortLevel
        prefs.useManualPreset = useManualPreset
        prefs.ctxWindowTokens = ctxWindowTxt.toIntOrNull() ?: prefs.ctxWindowTokens
        prefs.maxOutputTokens = maxTokensTxt.toIntOrNull() ?: prefs.maxOutputTokens
        prefs.requestTimeoutSec = timeoutTxt.toIntOrNull() ?: prefs.requestTimeoutSec
        prefs.useKoogAgent = useKoog
        prefs.autoMemoryEnabled = autoMemory
        prefs.beginnerMode = beginner
        prefs.lazyLoadTools = lazyTools
    }

    // These are the ids saved as thinkingEffort. Their positions must line up with SM.EFFORT_OPTS,
    // because the menu shows SM.EFFORT_OPTS[i] and saves effortOpts[i].
    val effortOpts = listOf("auto","off","minimal","low","medium","high")
    var effortMenu by remember { mutableStateOf(false) }

    // Save runs persist before showing the toast and closing, so the stored values are updated
    // before onDismiss is called.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(SM.aiSettingsTitle(isEn)) },
        confirmButton = {
            TextButton(onClick = {
                persist()
                onToast(SM.aiSaved(isEn)); onDismiss()
            }) { Text(SM.save(isEn)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(SM.cancel(isEn)) } },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Tapping this header only calls onOpenProfiles. It neither saves the current
                // edits nor closes the dialog.
                Text("多档案配置管理", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { onOpenProfiles() }.padding(vertical = 8.dp), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(SM.aiSettingsTitle(isEn), fontWeight = FontWeight.Bold); Spacer(Modifier.height(12.dp))
                AiField("API Base URL (OpenAI 兼容)", baseUrl, 1, false) { baseUrl = it }
                AiField("API Key", apiKey, 1, true) { apiKey = it }
                AiField(SM.model(isEn).removeSuffix(""), model, 1, false) { model = it }
                AiField("温度 0.0 ~ 2.0（留空=不发送，部分模型以固定温度工作）", temperature, 1, false) { temperature = it }
                Spacer(Modifier.height(8.dp))
                Text(SM.thinkLabel(isEn), fontSize = 11.sp, color = Color(0xFF9AA0AA))
                Box {
                    OutlinedButton(onClick = { effortMenu = true }, modifier = Modifier.fillMaxWidth()) {
                        // An id missing from effortOpts gives indexOf -1, which is coerced to 0,
                        // so the first entry's label is shown. The raw id is shown only when
                        // SM.EFFORT_OPTS has no entry at that index.
                        Text(SM.EFFORT_OPTS.getOrElse(effortOpts.indexOf(effortId).coerceAtLeast(0)) { effortId }.removeSuffix(""))
                    }
                    DropdownMenu(effortMenu, { effortMenu = false }) {
                        // SM.EFFORT_OPTS is indexed by effortOpts.indices, so it must hold at
                        // least six entries or opening the menu throws.
                        for (i in effortOpts.indices) DropdownMenuItem({ Text(SM.EFFORT_OPTS[i]) }, { effortId = effortOpts[i]; effortMenu = false })
                    }
                }
                Spacer(Modifier.height(8.dp))
                AiSwitch(SM.streamTitle(isEn), stream) { stream = it }
                AiSwitch(SM.showReasoning(isEn), showReasoning) { showReasoning = it }
                AiSwitch(SM.injectNovel(isEn), injectContext) { injectContext = it }
                AiSwitch(SM.enableTools(isEn), enableTools) { enableTools = it }
                AiSwitch("字数统计（仅在 AI 调用 write 工具时生效）", autoSave) { autoSave = it }
                // This switch reads and writes AppPrefs directly instead of a local state value. A
                // toggle is stored at once, and neither Save nor Cancel affects it.
                AiSwitch("调用反思权限（依赖上方总开关）", sp.toolCallReflection) { sp.toolCallReflection = it }
                AiField(SM.sysPromptExtra(isEn), systemExtra, 3, false) { systemExtra = it }
                AiField("自定义请求参数 JSON（如 {\"enable_thinking\":true}）", customParams, 3, false) { customParams = it }
                AiField("自定义请求头（每行 name: value）", extraHeaders, 3, false) { extraHeaders = it }
                AiField("思考可见度（0=容忍 1=精简 2=优雅）", thinkingLevel, 1, false) { thinkingLevel = it }
                AiField("手动参数预设（ctx_window={size}([{tokens}</think>\\n\\n\\n\\n\\n\\n]), max_tokens={size}([{tokens}</think>]), timeout={size}([{sec</think>]))", outputRegex, 3, false) { outputRegex = it }
                Spacer(Modifier.height(8.dp))
                // These four switches update both the local state and AppPrefs. The new value is
                // therefore kept even if the dialog is cancelled, and persist later writes the
                // same value again.
                AiSwitch("Koog 多 Agent 架构（并行子代理 / 循环 / 条件分支）", useKoog) { useKoog = it; sp.useKoogAgent = it }
                AiSwitch("Koog 自动记忆（从对话中提取长期记忆）", autoMemory) { autoMemory = it; sp.autoMemoryEnabled = it }
                AiSwitch("小白模式（简化 UI）", beginner) { beginner = it; sp.beginnerMode = it }
                AiSwitch("懒加载 Tool（需要时才加载）", lazyTools) { lazyTools = it; sp.lazyLoadTools = it }
                Spacer(Modifier.height(8.dp))
                // Unlike the switches above, this one changes only local state and is stored only
                // when Save or the test button calls persist.
                AiSwitch("手动预设模式（绕过自动检测）", useManualPreset) { useManualPreset = it }
                AiField("上下文窗口(tokens)", ctxWindowTxt, 1, false) { ctxWindowTxt = it }
                AiField("最大输出(tokens)", maxTokensTxt, 1, false) { maxTokensTxt = it }
                AiField("请求超时(秒)", timeoutTxt, 1, false) { timeoutTxt = it }
                Spacer(Modifier.height(8.dp))
                // The coroutine comes from rememberCoroutineScope, so it is cancelled if the
                // dialog leaves composition before testConnection returns. Otherwise the text it
                // returns is shown through onToast after the "testing" toast.
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Saves the current values first so the test runs against them.
                    TextButton(onClick = {
                        persist()
                        onToast("测试中…")
                        scope.launch { onToast(AiClient.testConnection()) }
                    }) { Text("测试连接") }
                }
            }
        }
    )
}
