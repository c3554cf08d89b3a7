/*
 * Holds the settings dialog's edits in Compose MutableState holders and moves them into the shared
 * AiConfig object. Each read or write helper is a one-line get or set on a single holder's value.
 * persistAiSettings copies every holder into AiConfig, trimming some strings and parsing numeric
 * text with fallbacks, then calls AiConfig.save once. saveAndClose runs that copy before it shows
 * a toast and dismisses the dialog. The beginner handlers update the holder and AiConfig.beginner
 * and save at once, while the preset and thinking-level selectors change only holders, so their
 * values reach AiConfig only through a later persistAiSettings call.
 */
package com.zalvebex.storyagent

import android.content.Context
import androidx.compose.runtime.MutableState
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

// State read and write helpers for the settings dialog, the function that
// persists the dialog state into AiConfig, and the click handlers that save
// or apply settings.

private fun readBaseUrl(s: MutableState<String>) = s.value
/**
 * Writers replace the whole value, so any composable reading that holder recomposes. They do no
 * trimming or validation; that happens only in persistAiSettings.
 */
private fun writeBaseUrl(s: MutableState<String>, v: String) { s.value = v }
private fun readApiKey(s: MutableState<String>) = s.value
private fun writeApiKey(s: MutableState<String>, v: String) { s.value = v }
private fun writeModel(s: MutableState<String>, v: String) { s.value = v }
private fun readModel(s: MutableState<String>) = s.value
private fun readTemperature(s: MutableState<String>) = s.value
private fun writeTemperature(s: MutableState<String>, v: String) { s.value = v }
private fun readEffortId(s: MutableState<String>) = s.value
private fun writeEffortId(s: MutableState<String>, v: String) { s.value = v }
private fun readStream(s: MutableState<Boolean>) = s.value
private fun writeStream(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readShowReasoning(s: MutableState<Boolean>) = s.value
private fun writeShowReasoning(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readInjectContext(s: MutableState<Boolean>) = s.value
private fun writeInjectContext(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readEnableTools(s: MutableState<Boolean>) = s.value
private fun writeEnableTools(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAutoSave(s: MutableState<Boolean>) = s.value
private fun writeAutoSave(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readSystemExtra(s: MutableState<String>) = s.value
private fun writeSystemExtra(s: MutableState<String>, v: String) { s.value = v }
private fun readCustomParams(s: MutableState<String>) = s.value
private fun writeCustomParams(s: MutableState<String>, v: String) { s.value = v }
private fun readExtraHeaders(s: MutableState<String>) = s.value
private fun writeExtraHeaders(s: MutableState<String>, v: String) { s.value = v }
private fun readOutputRegex(s: MutableState<String>) = s.value
private fun writeOutputRegex(s: MutableState<String>, v: String) { s.value = v }
private fun readEffortOpen(s: MutableState<Boolean>) = s.value
private fun writeEffortOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readUseManualPreset(s: MutableState<Boolean>) = s.value
private fun writeUseManualPreset(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readThinkingLevel(s: MutableState<String>) = s.value
private fun writeThinkingLevel(s: MutableState<String>, v: String) { s.value = v }
private fun readCtxWindowTxt(s: MutableState<String>) = s.value
private fun writeCtxWindowTxt(s: MutableState<String>, v: String) { s.value = v }
private fun readMaxTokensTxt(s: MutableState<String>) = s.value
private fun writeMaxTokensTxt(s: MutableState<String>, v: String) { s.value = v }
private fun readTimeoutTxt(s: MutableState<String>) = s.value
private fun writeTimeoutTxt(s: MutableState<String>, v: String) { s.value = v }
private fun readUseKoog(s: MutableState<Boolean>) = s.value
private fun writeUseKoog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readAutoMemory(s: MutableState<Boolean>) = s.value
private fun writeAutoMemory(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readBeginner(s: MutableState<Boolean>) = s.value
private fun writeBeginner(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readLazyTools(s: MutableState<Boolean>) = s.value
private fun writeLazyTools(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Every holder is a separate positional parameter, so callers must keep this exact order.
 * Neighbouring parameters share types, so swapping two String or two Boolean holders would still
 * compile and store values in the wrong AiConfig fields.
 */
private fun persistAiSettings(
    ctx: Context,
    baseUrlState: MutableState<String>, apiKeyState: MutableState<String>, modelState: MutableState<String>,
    temperatureState: MutableState<String>, effortIdState: MutableState<String>, streamState: MutableState<Boolean>,
    showReasoningState: MutableState<Boolean>, injectContextState: MutableState<Boolean>, enableToolsState: MutableState<Boolean>,
    autoSaveState: MutableState<Boolean>, systemExtraState: MutableState<String>, customParamsState: MutableState<String>,
    extraHeadersState: MutableState<String>, outputRegexState: MutableState<String>, thinkingLevelState: MutableState<String>,
    useManualPresetState: MutableState<Boolean>, ctxWindowTxtState: MutableState<String>, maxTokensTxtState: MutableState<String>,
    timeoutTxtState: MutableState<String>, useKoogState: MutableState<Boolean>, autoMemoryState: MutableState<Boolean>,
    beginnerState: MutableState<Boolean>, lazyToolsState: MutableState<Boolean>
) {
    // Only baseUrl, apiKey and model are trimmed. Free-text fields such as systemExtra,
    // customParams, extraHeaders and outputRegex are stored exactly as typed, including
    // surrounding whitespace.
    AiConfig.baseUrl = baseUrlState.value.trim()
    AiConfig.apiKey = apiKeyState.value.trim()
    AiConfig.model = modelState.value.trim()
    // Text that will not parse resets the temperature to 0.7 instead of keeping the previous
    // value: "" or "warm" gives 0.7f, and "1.2" gives 1.2f. No range clamp is applied.
    AiConfig.temperature = temperatureState.value.toFloatOrNull() ?: 0.7f
    AiConfig.effortId = effortIdState.value
    AiConfig.stream = streamState.value
    AiConfig.showReasoning = showReasoningState.value
    AiConfig.injectContext = injectContextState.value
    AiConfig.enableTools = enableToolsState.value
    AiConfig.autoSaveShared = autoSaveState.value
    AiConfig.systemExtra = systemExtraState.value
    AiConfig.customParams = customParamsState.value
    AiConfig.extraHeaders = extraHeadersState.value
    AiConfig.outputRegex = outputRegexState.value
    AiConfig.thinkingLevel = thinkingLevelState.value
    AiConfig.useManualPreset = useManualPresetState.value
    // Parsed integers are clamped, and text that will not parse keeps the current AiConfig value.
    // For example, "500" stores 2000, "3000000" stores 2000000 and "abc" leaves ctxWindow
    // unchanged. Digits beyond Int range also fail toIntOrNull and keep the old value.
    AiConfig.ctxWindow = ctxWindowTxtState.value.toIntOrNull()?.coerceIn(2000, 2_000_000) ?: AiConfig.ctxWindow
    // Same pattern with the range 0..131072: "200000" stores 131072 and "-5" stores 0.
    AiConfig.maxTokens = maxTokensTxtState.value.toIntOrNull()?.coerceIn(0, 131072) ?: AiConfig.maxTokens
    // The timeout in seconds is clamped to 0..3600, so "9000" stores 3600.
    AiConfig.reqTimeoutSec = timeoutTxtState.value.toIntOrNull()?.coerceIn(0, 3600) ?: AiConfig.reqTimeoutSec
    AiConfig.useKoog = useKoogState.value
    AiConfig.autoMemory = autoMemoryState.value
    AiConfig.beginner = beginnerState.value
    AiConfig.lazyTools = lazyToolsState.value
    // Save runs once after every field is assigned, so the stored config matches the whole dialog
    // at one moment. Any exception from save is not caught here and passes up to the caller.
    AiConfig.save(ctx)
}

/**
 * Flips the beginner holder and persists it at once, without going through persistAiSettings. Only
 * beginner is copied into AiConfig before the save, so other unsaved dialog edits are left out.
 */
private fun toggleBeginner(ctx: Context, beginnerState: MutableState<Boolean>) {
    val next = !readBeginner(beginnerState)
    writeBeginner(beginnerState, next)
    // Reads the holder back instead of reusing next. Both hold the same value here, so
    // AiConfig.beginner and the holder stay equal.
    AiConfig.beginner = readBeginner(beginnerState)
    AiConfig.save(ctx)
}

/**
 * Writes only the model and base URL holders. AiConfig keeps its old values until
 * persistAiSettings runs.
 */
private fun applyPreset(
    m: String,
    u: String,
    modelState: MutableState<String>,
    baseUrlState: MutableState<String>
) { writeModel(modelState, m); writeBaseUrl(baseUrlState, u) }

/**
 * Like selectThinkingLevelItem, this writes only the holder. The value reaches
 * AiConfig.thinkingLevel on the next persistAiSettings.
 */
private fun selectThinkingLevel(v: String, thinkingLevelState: MutableState<String>) {
    writeThinkingLevel(thinkingLevelState, v)
}

private fun selectThinkingLevelItem(lv: String, thinkingLevelState: MutableState<String>) {
    writeThinkingLevel(thinkingLevelState, lv)
}

/**
 * Takes the new value from the change callback instead of negating the current one, so repeated
 * calls with the same value change nothing. Like toggleBeginner, it saves straight away, with only
 * the beginner field freshly copied into AiConfig.
 */
private fun onBeginnerChanged(ctx: Context, beginnerState: MutableState<Boolean>, it: Boolean) {
    writeBeginner(beginnerState, it)
    AiConfig.beginner = it
    AiConfig.save(ctx)
}

/**
 * The order matters: settings are persisted before the toast and the dismiss, so the dialog closes
 * only after AiConfig.save returns. If save throws, neither the toast nor the dismissal happens.
 */
private fun saveAndClose(
    onToast: (String) -> Unit,
    onDismiss: () -> Unit,
    ctx: Context,
    baseUrlState: MutableState<String>, apiKeyState: MutableState<String>, modelState: MutableState<String>,
    temperatureState: MutableState<String>, effortIdState: MutableState<String>, streamState: MutableState<Boolean>,
    showReasoningState: MutableState<Boolean>, injectContextState: MutableState<Boolean>, enableToolsState: MutableState<Boolean>,
    autoSaveState: MutableState<Boolean>, systemExtraState: MutableState<String>, customParamsState: MutableState<String>,
    extraHeadersState: MutableState<String>, outputRegexState: MutableState<String>, thinkingLevelState: MutableState<String>,
    useManualPresetState: MutableState<Boolean>, ctxWindowTxtState: MutableState<String>, maxTokensTxtState: MutableState<String>,
    timeoutTxtState: MutableState<String>, useKoogState: MutableState<Boolean>, autoMemoryState: MutableState<Boolean>,
    beginnerState: MutableState<Boolean>, lazyToolsState: MutableState<Boolean>
) {
    persistAiSettings(
        ctx,
        baseUrlState, apiKeyState, modelState,
        temperatureState, effortIdState, streamState,
        showReasoningState, injectContextState, enableToolsState,
        autoSaveState, systemExtraState, customParamsState,
        extraHeadersState, outputRegexState, thinkingLevelState,
        useManualPresetState, ctxWindowTxtState, maxTokensTxtState,
        timeoutTxtState, useKoogState, autoMemoryState,
        beginnerState, lazyToolsState
    )
    // The toast text is fixed and appears after every completed persist, even when values were
    // clamped or fell back to defaults.
    onToast("已保存 AI 设置")
    onDismiss()
}

/*
 * Shows an Android Compose dialog for editing the AI client's settings. When the dialog opens,
 * each setting is copied from AiConfig into local Compose state. The AiField and AiSwitch helpers
 * render those values and pass edits back through their callbacks. Save calls saveAndClose, which
 * writes every state value back to AiConfig and then closes the dialog. Cancel or an outside
 * dismiss only closes it, dropping unsaved edits, except for a few switches that write straight to
 * AiConfig when toggled. The test button saves first and then runs the connection test in a
 * coroutine, reporting the result through onToast.
 */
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
    // The language flag is remembered, so it is read once when the dialog enters composition and
    // not again while it stays open.
    val sp = AiConfig
    val isEn = remember { SystemMessages.isEn(LanguageManager.getLang(context)) }

    // Each field starts from its stored value and lives only as long as the dialog. Apart from the
    // switches that write directly, nothing reaches AiConfig until persist runs.
    val baseUrlState = remember { mutableStateOf(sp.baseUrl) }; var baseUrl by baseUrlState
    val apiKeyState = remember { mutableStateOf(sp.apiKey) }; var apiKey by apiKeyState
    val modelState = remember { mutableStateOf(sp.model) }; var model by modelState
    val temperatureState = remember { mutableStateOf(sp.temperature.toString()) }; var temperature by temperatureState
    val effortIdState = remember { mutableStateOf(sp.effortId) }; var effortId by effortIdState
    val streamState = remember { mutableStateOf(sp.stream) }; var stream by streamState
    val showReasoningState = remember { mutableStateOf(sp.showReasoning) }; var showReasoning by showReasoningState
    val injectContextState = remember { mutableStateOf(sp.injectContext) }; var injectContext by injectContextState
    val enableToolsState = remember { mutableStateOf(sp.enableTools) }; var enableTools by enableToolsState
    val autoSaveState = remember { mutableStateOf(sp.autoSaveShared) }; var autoSave by autoSaveState
    val systemExtraState = remember { mutableStateOf(sp.systemExtra) }; var systemExtra by systemExtraState
    val customParamsState = remember { mutableStateOf(sp.customParams) }; var customParams by customParamsState
    val extraHeadersState = remember { mutableStateOf(sp.extraHeaders) }; var extraHeaders by extraHeadersState
    val outputRegexState = remember { mutableStateOf(sp.outputRegex) }; var outputRegex by outputRegexState
    val thinkingLevelState = remember { mutableStateOf(sp.thinkingLevel) }; var thinkingLevel by thinkingLevelState
    val useManualPresetState = remember { mutableStateOf(sp.useManualPreset) }; var useManualPreset by useManualPresetState
    // Numeric settings are edited as text so the user can type partial or blank input. persist
    // converts them back to integers.
    val ctxWindowTxtState = remember { mutableStateOf(sp.ctxWindow.toString()) }; var ctxWindowTxt by ctxWindowTxtState
    val maxTokensTxtState = remember { mutableStateOf(sp.maxTokens.toString()) }; var maxTokensTxt by maxTokensTxtState
    val timeoutTxtState = remember { mutableStateOf(sp.reqTimeoutSec.toString()) }; var timeoutTxt by timeoutTxtState
    val useKoogState = remember { mutableStateOf(sp.useKoog) }; var useKoog by useKoogState
    val autoMemoryState = remember { mutableStateOf(sp.autoMemory) }; var autoMemory by autoMemoryState
    val beginnerState = remember { mutableStateOf(sp.beginner) }; var beginner by beginnerState
    val lazyToolsState = remember { mutableStateOf(sp.lazyTools) }; var lazyTools by lazyToolsState

    // Writes the current field values back to AiConfig and saves it.
    fun persist() = persistAiSettings(
        context,
        baseUrlState, apiKeyState, modelState,
        temperatureState, effortIdState, streamState,
        showReasoningState, injectContextState, enableToolsState,
        autoSaveState, systemExtraState, customParamsState,
        extraHeadersState, outputRegexState, thinkingLevelState,
        useManualPresetState, ctxWindowTxtState, maxTokensTxtState,
        timeoutTxtState, useKoogState, autoMemoryState,
        beginnerState, lazyToolsState
    )

    // These are the ids saved as thinkingEffort. Their positions must line up with SM.EFFORT_OPTS,
    // because the menu shows SM.EFFORT_OPTS[i] and saves effortOpts[i].
    val effortOpts = listOf("auto","off","minimal","low","medium","high")
    var effortMenu by remember { mutableStateOf(false) }
    var toolCallReflection by remember { mutableStateOf(false) }

    // Save runs saveAndClose, which persists before showing the toast and closing, so the stored values are updated
    // before onDismiss is called.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(SM.aiSettingsTitle(isEn)) },
        confirmButton = {
            TextButton(onClick = {
                saveAndClose(
                    onToast, onDismiss, context,
                    baseUrlState, apiKeyState, modelState,
                    temperatureState, effortIdState, streamState,
                    showReasoningState, injectContextState, enableToolsState,
                    autoSaveState, systemExtraState, customParamsState,
                    extraHeadersState, outputRegexState, thinkingLevelState,
                    useManualPresetState, ctxWindowTxtState, maxTokensTxtState,
                    timeoutTxtState, useKoogState, autoMemoryState,
                    beginnerState, lazyToolsState
                )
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
                // No setting holds this switch: it is local state that lasts while the dialog is
                // open, and neither Save nor Cancel stores it.
                AiSwitch("调用反思权限（依赖上方总开关）", toolCallReflection) { toolCallReflection = it }
                AiField(SM.sysPromptExtra(isEn), systemExtra, 3, false) { systemExtra = it }
                AiField("自定义请求参数 JSON（如 {\"enable_thinking\":true}）", customParams, 3, false) { customParams = it }
                AiField("自定义请求头（每行 name: value）", extraHeaders, 3, false) { extraHeaders = it }
                AiField("思考可见度（0=容忍 1=精简 2=优雅）", thinkingLevel, 1, false) { selectThinkingLevel(it, thinkingLevelState) }
                AiField("手动参数预设（ctx_window={size}([{tokens}</think>\\n\\n\\n\\n\\n\\n]), max_tokens={size}([{tokens}</think>]), timeout={size}([{sec</think>]))", outputRegex, 3, false) { outputRegex = it }
                Spacer(Modifier.height(8.dp))
                // These four switches update both the local state and AiConfig. The new value is
                // therefore kept even if the dialog is cancelled, and persist later writes the
                // same value again.
                AiSwitch("Koog 多 Agent 架构（并行子代理 / 循环 / 条件分支）", useKoog) { useKoog = it; sp.useKoog = it }
                AiSwitch("Koog 自动记忆（从对话中提取长期记忆）", autoMemory) { autoMemory = it; sp.autoMemory = it }
                AiSwitch("小白模式（简化 UI）", beginner) { onBeginnerChanged(context, beginnerState, it) }
                AiSwitch("懒加载 Tool（需要时才加载）", lazyTools) { lazyTools = it; sp.lazyTools = it }
                Spacer(Modifier.height(8.dp))
                // Unlike the switches above, this one changes only local state and is stored only
                // when Save or the test button calls persist.
                AiSwitch("手动预设模式（绕过自动检测）", useManualPreset) { useManualPreset = it }
                AiField("上下文窗口(tokens)", ctxWindowTxt, 1, false) { ctxWindowTxt = it }
                AiField("最大输出(tokens)", maxTokensTxt, 1, false) { maxTokensTxt = it }
                AiField("请求超时(秒)", timeoutTxt, 1, false) { timeoutTxt = it }
                Spacer(Modifier.height(8.dp))
                // The coroutine comes from rememberCoroutineScope, so it is cancelled if the
                // dialog leaves composition before AiNet.test returns. Otherwise the text it
                // returns is shown through onToast after the "testing" toast.
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Saves the current values first so the test runs against them.
                    TextButton(onClick = {
                        persist()
                        onToast("测试中…")
                        scope.launch { onToast(AiNet.test()) }
                    }) { Text("测试连接") }
                }
            }
        }
    )
}
