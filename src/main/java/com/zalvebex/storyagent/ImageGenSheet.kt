/*
 * The image / video generation sheet (StoryApp shows it while openSheet is "image"). Image tab:
 * provider Agnes / SenseNova / paid, prompt, size, ratio and reference images (one = edit, several
 * = compose); the paid tier shows its price list and balance. Video tab (Agnes): mode text /
 * reference / keyframe (first and last frame chosen among the picked images), seconds, aspect
 * ratio, the task id and a query by hand. The work runs on the IO dispatcher in runImageGeneration,
 * runVideoGeneration, queryAgnesVideo and importRefImage, which write their outcome into this
 * state on the main thread. Agnes / SenseNova addresses and keys are ImageGen settings.
 */
package com.zalvebex.storyagent

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 生图 / 生视频面板 */
@Composable
fun ImageGenSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Either "image" or "video"; it picks which second row of pills and which fields are shown.
    val tab = remember { mutableStateOf("image") }
    val provider = remember { mutableStateOf("agnes") }
    var prompt by remember { mutableStateOf("") }
    var size by remember { mutableStateOf("2K") }
    var ratio by remember { mutableStateOf("1:1") }
    // The image tab's references. The video keyframe mode also lists these when the first and last
    // frames are chosen.
    val refImages = remember { mutableStateOf(listOf<String>()) }
    val vMode = remember { mutableStateOf("text") }
    // Used only by the video reference mode.
    val vRefImages = remember { mutableStateOf(listOf<String>()) }
    // ff and lf hold the paths chosen as the first and last frame; blank means that frame is not
    // sent.
    var ff by remember { mutableStateOf("") }
    var lf by remember { mutableStateOf("") }
    // Kept as text. AgnesVideo turns it into a number and uses 5 when it isn't one, so "abc"
    // becomes 5.
    var sec by remember { mutableStateOf("5") }
    var ar by remember { mutableStateOf("16:9") }
    val result = remember { mutableStateOf("") }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    // While true, the Generate button is disabled. It is set here before each piece of IO work
    // starts and is handed to the helpers.
    val busy = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }
    // It can be typed by hand and is also handed to runVideoGeneration. 查询 queries whatever it
    // holds.
    val taskId = remember { mutableStateOf("") }
    val lastVideoPath = remember { mutableStateOf<String?>(null) }
    // Prices and balance start from ImageGen's cache, so they show before the fresh fetch returns.
    var prices by remember { mutableStateOf(ImageGen.paidPrices) }
    val qmsg = remember { mutableStateOf(ImageGen.paidBalance) }
    // busy is set before the import starts. importRefImage gets tab and vMode to choose which list
    // receives the picked image.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            busy.value = true
            scope.launch(Dispatchers.IO) { importRefImage(ctx, uri, tab, vMode, vRefImages, refImages, result, busy) }
        }
    }
    // The paid tier's price list and balance are fetched again each time it is chosen and after
    // each generation (tick).
    LaunchedEffect(provider.value, tick.value) {
        // The fetch runs only for the paid provider. The price list is assigned on the IO
        // dispatcher, and the balance goes through loadPaidQuotaMessage into qmsg.
        if (provider.value == "paid") launch(Dispatchers.IO) { prices = loadPaidPriceList(); loadPaidQuotaMessage(qmsg) }
    }
    val video = tab.value == "video"
    // Picks land in vRefImages only in the video tab's reference mode (applyRefPickResult).
    val refs = if (video && vMode.value == "reference") vRefImages.value else refImages.value
    // The video tab always uses Agnes, so SenseNova's settings apply only in the image tab with
    // that provider. The paid provider also maps to agnes, but its address fields are hidden.
    val p = if (!video && provider.value == "sensenova") "sense" else "agnes"
    // Keyed on p, so switching between agnes and sense reloads both fields from that provider's
    // saved settings.
    var base by remember(p) { mutableStateOf(ImageGen.setting("${p}_base")) }
    var key by remember(p) { mutableStateOf(ImageGen.setting("${p}_key")) }

    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet fills 92% of the screen height and rounds only its top corners.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9)).clickable(enabled = false) {}.padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🎨 生图 / 生视频", modifier = Modifier.weight(1f), color = Color(0xFF8A4A5A),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("关闭", modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onDismiss)
                    .padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFFE5526E), fontSize = 12.sp)
            }
            Pills(listOf("image" to "图片", "video" to "视频"), tab.value) { tab.value = it }
            // The second row of pills depends on the tab: providers for images, modes for video.
            if (!video) Pills(listOf("agnes" to "Agnes", "sensenova" to "SenseNova", "paid" to "付费"), provider.value) { provider.value = it }
            else Pills(listOf("text" to "文生视频", "reference" to "参考图", "keyframe" to "首尾帧"), vMode.value) { vMode.value = it }

            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The last preview bitmap is shown only in the image tab. asImageBitmap is
                // remembered per bitmap, so it is not converted again on every recomposition.
                preview.value?.takeIf { !video }?.let { bmp ->
                    Image(remember(bmp) { bmp.asImageBitmap() }, "生成预览", Modifier.fillMaxWidth().height(160.dp).padding(vertical = 4.dp),
                        contentScale = ContentScale.Fit)
                }
                if (video) lastVideoPath.value?.let { Text("🎬 $it", color = Color(0xFF5A2A3A), fontSize = 12.sp) }
                if (!video && provider.value == "paid") {
                    Text(qmsg.value.ifBlank { "余额查询中…" }, color = Color(0xFF5A2A3A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    prices.forEach { (name, price, ok) ->
                        Text("$name · $price" + if (ok) "" else "（暂停）", color = if (ok) Color(0xFF5A2A3A) else Color(0x998A4A5A), fontSize = 12.sp)
                    }
                }
                // The reference list is hidden in text-to-video mode. In keyframe mode each row
                // gets 首帧 and 尾帧 pills, and picking one replaces the earlier choice for that slot.
                if (!video || vMode.value != "text") refs.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(r, Modifier.weight(1f), color = Color(0xFF3A2530), fontSize = 11.sp, maxLines = 1)
                        if (video && vMode.value == "keyframe") {
                            Pill("首帧", ff == r) { ff = r }
                            Pill("尾帧", lf == r) { lf = r }
                        }
                    }
                }
                if (video && vMode.value == "keyframe") Text("首帧：${ff.ifBlank { "无" }}　尾帧：${lf.ifBlank { "无" }}", color = Color(0x998A4A5A), fontSize = 10.sp)
                SheetField("提示词（画面描述）", prompt, { prompt = it })
                if (!video) {
                    Pills(listOf("1K", "2K", "3K", "4K").map { it to it }, size) { size = it }
                    Pills(listOf("1:1", "16:9", "9:16", "2:3", "3:2", "4:3", "3:4", "21:9").map { it to it }, ratio) { ratio = it }
                } else {
                    SheetField("时长（4~12 秒）", sec, { sec = it })
                    // AgnesVideo.keyframe takes no aspect ratio, so the ratio pills are hidden in
                    // keyframe mode.
                    if (vMode.value != "keyframe") Pills(listOf("16:9", "9:16", "1:1", "4:3", "3:4", "21:9").map { it to it }, ar) { ar = it }
                }
                // The address and key fields show for Agnes and SenseNova but not for the paid
                // tier, which goes through the community server.
                if (video || provider.value != "paid") {
                    val name = if (p == "sense") "SenseNova" else "Agnes"
                    // Each keystroke saves the setting at once, trimmed by saveSetting, while the
                    // field itself keeps the untrimmed text.
                    SheetField("$name 接口地址", base, { base = it; ImageGen.saveSetting("${p}_base", it) })
                    SheetField("$name Key", key, { key = it; ImageGen.saveSetting("${p}_key", it) })
                }
            }
            if (result.value.isNotBlank()) {
                Text(result.value, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color.White).border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp),
                    color = Color(0xFF3A2530), fontSize = 11.sp, lineHeight = 16.sp)
            }
            if (video) SheetField("任务号", taskId.value, { taskId.value = it })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!video || vMode.value != "text") {
                    Pill("＋参考图") { picker.launch("image/*") }
                    // Both lists and both frame choices are cleared together, so no first or last
                    // frame is left pointing at a removed image.
                    Pill("清空参考图") { refImages.value = emptyList(); vRefImages.value = emptyList(); ff = ""; lf = "" }
                }
                // Queries the task id once and leaves busy for queryAgnesVideo to clear.
                if (video) Pill("查询") {
                    busy.value = true
                    scope.launch(Dispatchers.IO) { queryAgnesVideo(taskId.value, result, lastVideoPath, busy, tick) }
                }
                // A blank prompt stops here with a hint. Otherwise busy and the waiting text are
                // set on the main thread before the work moves to IO.
                Button(onClick = {
                    if (prompt.isBlank()) { result.value = "先写提示词（想要的画面）"; return@Button }
                    busy.value = true
                    result.value = if (video) "视频生成中…约 1~3 分钟" else "生成中…"
                    val pr = prompt
                    scope.launch(Dispatchers.IO) {
                        // The prompt was copied to pr; the other states are read when the
                        // coroutine runs. Video hands over vRefImages together with ff and lf, and
                        // images hand over refImages.
                        if (video) runVideoGeneration(vMode.value, vRefImages.value, pr, sec, ar, ff, lf, result, taskId, lastVideoPath, busy, tick)
                        else runImageGeneration(refImages.value, pr, size, ratio, provider, refImages, result, preview, busy, tick)
                    }
                }, modifier = Modifier.weight(1f), enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8))) {
                    // The label follows busy first, then the tab.
                    Text(if (busy.value) "生成中…" else if (video) "生成视频" else "生成图片", color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }
}

/** 一排单选胶囊：(值, 文案)，点了回传值。 */
@Composable
private fun Pills(items: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // The row scrolls sideways, so long lists such as the eight ratios fit on narrow screens.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A pill shows as active when its value equals selected, and tapping it reports that
        // value.
        items.forEach { (v, label) -> Pill(label, v == selected) { onPick(v) } }
    }
}

/**
 * The active pill gets a solid fill with white text; the others get a faint fill.
 */
@Composable
private fun Pill(text: String, active: Boolean = false, onClick: () -> Unit) {
    Text(text, modifier = Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (active) Color(0xFFE98CA8) else Color(0x33E98CA8)).clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 5.dp), color = if (active) Color.White else Color(0xFF8A4A5A), fontSize = 12.sp)
}

/**
 * A label over a bordered BasicTextField, which sets no line limit.
 */
@Composable
private fun SheetField(label: String, value: String, onChange: (String) -> Unit) {
    Text(label, color = Color(0xFF8A4A5A), fontSize = 10.sp)
    BasicTextField(value = value, onValueChange = onChange,
        textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
        cursorBrush = SolidColor(Color(0xFFFF4D94)),
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp)).background(Color.White)
            .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp))
}
