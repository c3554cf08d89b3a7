/*
 * Builds a Compose panel for managing a pool of API keys: a multi-key rotation switch,
 * liveness-test controls with a progress line, an add-key form, and one row per key with enable
 * and delete buttons. The key list is held in one state holder, `pool`, which is filled from
 * KeyPool.load() and reloaded after every action that changes KeyPool. A remembered KeyPoolTester
 * runs the probes, and a polling loop copies its state into `testState` every 400 ms. The tester
 * is shut down when the panel leaves composition. KeyRow, keyStatusLine and keyStatusColor draw
 * each entry from an ApiKeyInfo snapshot.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// =========================================================================
// 多 API Key 池 — 可互动
//   ① 加入 Key 池
//   ② 测活：一键把 Key 真发一次小请求，标出可用/不可用
//   ④ 展示每串 Key 的使用状态：可用/不可用、用过几次、错了几次 → 在这块列表里
//   ⑥ 单个 Key 停用/删除 → 每串旁边的按钮
// =========================================================================

@Composable
fun KeyPoolSection(onToast: (String) -> Unit) {
    // 池子会实时变（加、测完、启停删），每次改动后重读 KeyPool.load()
    val pool = remember { mutableStateOf(KeyPool.load()) }
    // Assigning a new list is what triggers recomposition. `pool` is read only here and at
    // remember time, so any KeyPool change not followed by this call leaves the list on screen
    // stale.
    fun refreshPool() { pool.value = KeyPool.load() }

    // 多 Key 总开关
    val useMulti = remember { mutableStateOf(KeyPool.useMulti) }
    // 测活进度状态
    val testState = remember { mutableStateOf(KeyPoolTestState()) }
    // 新增 Key 输入
    val newKey = remember { mutableStateOf("") }
    // Both input fields keep their text across recompositions and are cleared only after a
    // successful add.
    val newName = remember { mutableStateOf("") }

    // 测活器：用 AiClient.probeKey 真发请求验证每把 Key
    val tester = remember { KeyPoolTester { k -> AiClient.probeKey(k).first } }
    // 每 400ms 同步一次进度；测活进行中或暂停时顺带刷池子
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the panel leaves
        // composition; the cancellation takes effect at `delay`.
        while (true) {
            testState.value = tester.state.value
            // The pool is reloaded only while a test is running or paused, so an idle panel just
            // copies the tester state and leaves the pool alone.
            if (testState.value.running || testState.value.paused) refreshPool()
            delay(400)
        }
    }
    // 离开界面时停掉测活
    DisposableEffect(Unit) { KeyPoolDisposable(tester) }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color(0x0AE98CA8)).padding(10.dp)
    ) {
        // ── 标题行：多 Key 总开关 ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🔑 密钥池", color = Color(0xFF8A4A5A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.clip(RoundedCornerShape(9.dp))
                    .background(if (useMulti.value) Color(0xFFE98CA8) else Color(0x228A4A5A))
                    .clickable {
                        // `nv` is computed once so that the local switch, the KeyPool flag and the
                        // toast all agree. The toast reads `pool.value.size` after refreshPool has
                        // reassigned it, so with three keys it reports 共 3 把.
                        val nv = !useMulti.value
                        useMulti.value = nv; KeyPool.useMulti = nv; refreshPool()
                        onToast(if (nv) "已开启多 Key 轮询（共 ${pool.value.size} 把）" else "已关回单 Key")
                    }.padding(horizontal = 10.dp, vertical = 6.dp)
            ) { Text(if (useMulti.value) "轮询中" else "未开启",
                color = if (useMulti.value) Color.White else Color(0xFF7A3A4A), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
        Text("多把 Key 轮流用；某把失败就换下一把，转一圈还会轮回来（不会一次错就废掉）。点「测活」会真发小请求验证。",
            color = Color(0x998A4A5A), fontSize = 10.sp)

        Spacer(Modifier.height(6.dp))
        // ── 测活 / 暂停 / 清空标记 / 全启用 ──
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            KpChip(
                if (testState.value.running) "测活中…" else if (testState.value.paused) "继续测活" else "🔍 一键测活",
                accent = true
            ) {
                // The tester state is read back right away instead of waiting up to 400 ms for the
                // polling loop, so the check below sees the result of this tap.
                tester.startOrResume(4) { pool.value = it.toMutableList() }   // 测活回传的池子：它先于落盘回调，不能再从盘上重读
                testState.value = tester.state.value
                // A tester that is not running and has `totalToTest == 0` had nothing queued. The
                // toast then points the user to clearing the marks first.
                if (!testState.value.running && testState.value.totalToTest == 0)
                    onToast("没有「未测」的 Key 了（要重测先点清空标记）")
            }
            Spacer(Modifier.width(5.dp))
            // Only the tester is told to pause. The first chip switches to 继续测活 on the next poll,
            // once `paused` shows up in `testState`.
            KpChip("⏸ 暂停") { tester.pause(); onToast("已暂停（再点「继续测活」接着往下测）") }
            Spacer(Modifier.width(5.dp))
            KpChip("🧹 清空标记") {
                KeyPool.clearMarks(); refreshPool()
                onToast("已清空可用性标记（全部回到未测）")
            }
            Spacer(Modifier.width(5.dp))
            KpChip("✅ 全启用") { KeyPool.enableAll(); refreshPool(); onToast("已把池里所有 Key 设为启用") }
        }
        // 测活进度行（运行中 / 暂停中 / 刚测完 都显示，方便你判断"还要不要继续点"）
        if (testState.value.running || testState.value.paused || testState.value.tested > 0) {
            // `s` is one snapshot, so all the counters on the line come from the same poll.
            // Because `tested > 0` keeps the line visible after a run finishes, it can read, for
            // example, 已测 5/5 · 可用 4 · 不可用 1 with no suffix.
            val s = testState.value
            Text(
                "已测 ${s.tested}/${s.totalToTest} · 可用 ${s.available} · 不可用 ${s.unavailable}" +
                    if (s.running) " （进行中）" else if (s.paused) " （已暂停）" else "",
                modifier = Modifier.padding(top = 4.dp), color = Color(0xFF5A2A3A), fontSize = 10.sp
            )
        }
        // The error line depends only on `lastError` being non-null, so it can appear whether or
        // not a test is running.
        testState.value.lastError?.let {
            Text("测活出错：$it", modifier = Modifier.padding(top = 2.dp), color = Color(0xFFC62828), fontSize = 10.sp)
        }

        Spacer(Modifier.height(6.dp))
        // ── ① 加入 Key 池 ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                OutlinedTextField(
                    value = newKey.value, onValueChange = { newKey.value = it },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 12.sp),
                    placeholder = { Text("新 Key（sk-...）", fontSize = 11.sp) }, singleLine = true
                )
            }
            Spacer(Modifier.width(6.dp))
            Box(Modifier.width(110.dp)) {
                OutlinedTextField(
                    value = newName.value, onValueChange = { newName.value = it },
                    modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 12.sp),
                    placeholder = { Text("备注", fontSize = 11.sp) }, singleLine = true
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        KpChip("＋ 加进池子", accent = true) {
            // Success is judged by the returned message starting with 已加. Any other message leaves
            // both fields filled so the user can correct them. The pool is reloaded in both cases.
            val tip = KeyPool.add(newKey.value, newName.value)
            onToast(tip); if (tip.startsWith("已加")) { newKey.value = ""; newName.value = "" }
            refreshPool()
        }

        Spacer(Modifier.height(6.dp))
        // ── ④ 每串 Key 的使用状态列表 ──
        if (pool.value.isEmpty()) {
            Text("池子还是空的：把 Key 粘到上面加进来。加 2 把以上才能真正轮询。",
                color = Color(0x998A4A5A), fontSize = 10.sp)
        }
        // Each row gets refreshPool as its change callback, so a toggle or delete inside a row
        // reloads the whole list.
        pool.value.forEach { k -> KeyRow(k, onChanged = { refreshPool() }, onToast = onToast) }

        // ── 小统计 ──
        if (pool.value.isNotEmpty()) {
            // The count comes from KeyPool.candidateCount() rather than from the displayed list.
            // It can therefore be smaller than the number of rows, for example when keys are
            // disabled.
            val candidateCount = KeyPool.candidateCount()
            // The flag is true as soon as at least one key has a status other than UNTESTED, and
            // that picks the suffix.
            val anyTested = pool.value.any { it.status != KeyStatus.UNTESTED }
            Text(
                "当前会参与轮询的 Key：$candidateCount 把" +
                    if (anyTested) "（可用的排前面，失败的不拉黑）" else "（都还没测，全参与）",
                modifier = Modifier.padding(top = 4.dp), color = Color(0x998A4A5A), fontSize = 10.sp
            )
        }
    }
}

/**
 * A chip with `accent` set gets the filled background and white text; any other chip gets the
 * faint background and dark text. The whole box is the click target.
 */
@Composable
private fun KpChip(text: String, accent: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(9.dp))
            .background(if (accent) Color(0xFFE98CA8) else Color(0x22E98CA8))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp)
    ) { Text(text, color = if (accent) Color.White else Color(0xFF7A3A4A), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Shows the key's short name and masked form, its status line, and an enable toggle and a delete
 * button. Both buttons call KeyPool with `k.id` and then `onChanged`. The toggle sends
 * `!k.isEnabled` from this snapshot, so the parent's reload is what brings the row up to date.
 */
@Composable
private fun KeyRow(k: ApiKeyInfo, onChanged: () -> Unit, onToast: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0x14FFFFFF)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "${k.shortName()}  ${k.masked()}",
                color = Color(0xFF5A2A3A), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1
            )
            Text(
                keyStatusLine(k),
                color = keyStatusColor(k.status), fontSize = 9.sp
            )
        }
        // ⑥ 启停（把 Key 一键关 / 开）
        Box(
            Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (k.isEnabled) Color(0x332E7D32) else Color(0x228A4A5A))
                .clickable { KeyPool.setEnabled(k.id, !k.isEnabled); onChanged() }
                .padding(horizontal = 9.dp, vertical = 5.dp)
        ) { Text(if (k.isEnabled) "启用" else "停用",
            color = if (k.isEnabled) Color(0xFF2E7D32) else Color(0x998A4A5A),
            fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(5.dp))
        Box(
            Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x22F44336))
                .clickable { KeyPool.remove(k.id); onChanged(); onToast("已从池子里删掉一把 Key") }
                .padding(horizontal = 9.dp, vertical = 5.dp)
        ) { Text("删", color = Color(0xFFE53935), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * `when` covers all three statuses, so it needs no else branch. The error count is appended only
 * when it is above zero. An AVAILABLE key used 7 times with no errors shows 可用 · 用过 7 次; with 2
 * errors, · 错 2 次 is added.
 */
private fun keyStatusLine(k: ApiKeyInfo): String {
    val stLabel = when (k.status) {
        KeyStatus.UNTESTED -> "未测"; KeyStatus.AVAILABLE -> "可用"; KeyStatus.UNAVAILABLE -> "不可用"
    }
    return "$stLabel · 用过 ${k.usageCount} 次" +
        if (k.errorCount > 0) " · 错 ${k.errorCount} 次" else ""
}

/**
 * UNTESTED falls into the else branch and gets the same muted colour as the panel's hint text.
 */
private fun keyStatusColor(s: KeyStatus) = when (s) {
    KeyStatus.AVAILABLE -> Color(0xFF2E7D32)
    KeyStatus.UNAVAILABLE -> Color(0xFFC62828)
    else -> Color(0x998A4A5A)
}
