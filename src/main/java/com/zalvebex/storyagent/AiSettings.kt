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
