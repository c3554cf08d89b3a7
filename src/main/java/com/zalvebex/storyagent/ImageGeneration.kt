/*
 * Runs one image request chosen by provider. The paid path, the sensenova path and the default
 * Agnes path each pick text-to-image or image-to-image from their reference list. Any exception
 * becomes a failure string, so a message always comes back. Results starting with ✅ are decoded,
 * and the outcome is then applied to UI state on the main thread.
 */
package com.zalvebex.storyagent

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片生成的后台任务。
 * 捕获所有异常 → 包成 text 错误，复用 UI 路径，避免线程崩溃。
 */
suspend fun runImageGeneration(
    refs: List<String>,
    pr: String, sz: String, rt: String,
    provider: MutableState<String>,
    refImages: MutableState<List<String>>,
    result: MutableState<String>,
    preview: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    tick: MutableState<Int>
) {
    val r = try {
            // Sensenova checks refImages.value, while the paid and Agnes branches use the refs
            // argument.
            if (provider.value == "paid") {
                // 付费：可选参考图（取第一张的本地路径）
                val ref = if (refs.isNotEmpty()) ProjectIo.localImagePath(refs.first())?.absolutePath else null
                ImageGen.paidGenerate(pr, sz, ref)
            } else if (provider.value == "sensenova") {
                // sensenova：refImages 非空 → edit 图生图；空 → generate 文生图
                if (refImages.value.isEmpty())
                    ImageGen.generate(pr, sz)
                else
                    ImageGen.edit(refImages.value.first(), pr)
            } else {
                // Agnes：无参考图→文生图；有→图生图
                if (refs.isEmpty())
                    ImageGen.agnesGenerate(pr, sz, rt)
                else
                    ImageGen.agnesEdit(refs, pr, sz, rt)
            }
        }
        catch (e: Exception) { "生成失败：" + (e.message ?: "未知错误").take(300) }
    // Failure text yields a null bitmap, so the old preview stays.
    val bmp = if (r.startsWith("✅")) decodeGenerated(r) else null
    // State writes and the busy reset run on Dispatchers.Main, after the background work finishes.
    withContext(Dispatchers.Main) {
        applyGenerateResult(r, bmp, result, preview, busy, tick)
    }
}
