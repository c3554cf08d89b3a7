/*
 * Gates the app's content behind a server check that runs whenever BootGate enters composition. A
 * LaunchedEffect keyed on attempt calls ZalvebexServer.sync on the IO dispatcher and stores its
 * string result in status. The when block maps status to the real content, a ban panel or a
 * connect panel. Both panels' buttons bump attempt, which restarts the check, while GatePanel only
 * draws and holds no state.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 启动门禁：每次进应用都联网校验。三种结果：
//  ok      -> 放行；banned -> 停用面板（无跳过）；nonet -> 必须联网才能用，自动轮询
@Composable
fun BootGate(content: @Composable () -> Unit) {
    // Starts as "checking" so the connect panel shows before the first sync returns, and any
    // result other than "ok" or "banned" also lands on that panel.
    var status by remember { mutableStateOf("checking") }
    // Serves only as the effect key: changing it cancels the running loop, including any pending
    // delay, and starts a fresh check.
    var attempt by remember { mutableStateOf(0) }

    LaunchedEffect(attempt) {
        status = "checking"
        while (true) {
            // sync runs off the main thread, and its returned string becomes status directly.
            val r = withContext(Dispatchers.IO) { ZalvebexServer.sync() }
            // Any answer other than "nonet" ends the loop, so a ban is shown once and not polled
            // again until the button is tapped.
            if (r != "nonet") { status = r; break }
            status = "nonet"
            // Retries every 3000 ms while offline, and a retry tap cuts this wait short because
            // the restart cancels it.
            delay(3000)
        }
    }

    when (status) {
        "ok" -> content()
        "banned" -> GatePanel(
            icon = "🚫",
            title = "该设备已被停用",
            msg = "你的设备被社区管理员封禁了，无法使用。\n如有疑问请联系群主解封。",
            btn = "重新检测",
            onBtn = { attempt++ },
            tint = Color(0xFFB03050)
        )
        else -> GatePanel(
            icon = "📡",
            title = "请先连接网络",
            msg = if (status == "checking") "正在连接社区服务器…" else "必须联网才能使用本应用。\n连上后会自动进入，正在重试…",
            btn = "立即重试",
            onBtn = { attempt++ },
            tint = Color(0xFFE98CA8)
        )
    }
}

@Composable
private fun GatePanel(icon: String, title: String, msg: String, btn: String, onBtn: () -> Unit, tint: Color) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFFDF6F9)), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(30.dp)) {
            Text(icon, fontSize = 44.sp)
            Spacer(Modifier.height(10.dp))
            Text(title, color = Color(0xFF8A4A5A), fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(msg, color = Color(0x998A4A5A), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
            Spacer(Modifier.height(22.dp))
            // The 999.dp corner radius exceeds half the button's height, which rounds the ends
            // into a pill shape.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(tint)
                    .clickable { onBtn() }
                    .padding(horizontal = 32.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) { Text(btn, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
