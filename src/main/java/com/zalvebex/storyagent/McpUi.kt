/*
 * Renders a bottom sheet for managing remote MCP servers through McpClient: listing saved servers,
 * adding one from name, URL and token inputs, deleting one, and fetching their tools. McpClient
 * holds the data, and the sheet re-reads it only when the local tick counter changes, so every
 * action that changes McpClient bumps tick afterwards. The log string is the single feedback
 * channel: save, delete and fetch each write their result message into it. A coroutine runs the
 * tool fetch on the IO dispatcher and flips busy around it, which disables the fetch button until
 * the call returns.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** MCP 服务器管理：加远程 HTTP 服务器、连接测试拉工具。 */
@Composable
fun McpSheet(onDismiss: () -> Unit) {
    // This scope belongs to the composition, so a fetch still in flight is cancelled when the
    // sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // tick is a version counter: the two remember blocks below are keyed on it, so incrementing it
    // re-runs listServers and cachedTools; without a bump the shown list and count stay as first
    // read.
    val tickState = remember { mutableStateOf(0) }; var tick by tickState
    val servers = remember(tick) { McpClient.listServers() }
    val toolCount = remember(tick) { McpClient.cachedTools().size }
    var nameIn by remember { mutableStateOf("") }
    var urlIn by remember { mutableStateOf("") }
    var tokIn by remember { mutableStateOf("") }
    // An empty or blank log hides the message panel entirely, as the isNotBlank check further down
    // shows.
    val logState = remember { mutableStateOf("") }; var log by logState
    // While true, the fetch button is disabled and its label switches to the connecting text,
    // preventing overlapping connectAndRefresh calls.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    var showAdd by remember { mutableStateOf(false) }

    // A translucent full-screen scrim; tapping it calls onDismiss, and the content column is
    // aligned to the bottom so it slides up like a sheet.
    Box(
        Modifier.fillMaxSize().background(Color(0xAA000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 85% of the screen height, with only the top corners rounded.
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Color(0xFFFDF6F9)).clickable(enabled = false) {}.padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔌 MCP 服务器", modifier = Modifier.weight(1f), color = Color(0xFF8A4A5A),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("关闭", modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onDismiss)
                    .padding(horizontal = 8.dp, vertical = 4.dp), color = Color(0xFFE5526E), fontSize = 12.sp)
            }
            // toolCount comes from the cache read at the last tick, so it only updates after a
            // save, delete or fetch.
            Text("接任何远程 MCP 服务器（HTTP 型），它的工具会直接进 AI 的工具表。当前已缓存 $toolCount 个远程工具。",
                color = Color(0x998A4A5A), fontSize = 10.sp)
            Spacer(Modifier.height(8.dp))

            if (log.isNotBlank()) {
                Text(log, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp)).padding(8.dp),
                    color = Color(0xFF3A2530), fontSize = 11.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(6.dp))
            }

            // weight(1f) gives this scrolling area whatever height is left, which keeps the button
            // row at the bottom visible however many servers are listed.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                if (servers.isEmpty()) {
                    Text("还没有服务器。可用的远程 MCP 示例：\n· Context7（查开源库文档）https://mcp.context7.com/mcp\n· Tavily（AI 搜索，需 token）https://mcp.tavily.com/mcp/\n\n加完点「连接测试」，成功后 AI 立刻多出这些工具。",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Color(0x888A4A5A),
                        fontSize = 12.sp, lineHeight = 18.sp)
                }
                for (s in servers) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Color.White)
                        .border(1.dp, Color(0x33FF8FB3), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = Color(0xFF5A2A3A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(s.url, color = Color(0x998A4A5A), fontSize = 10.sp, maxLines = 1)
                            // The token value itself is never rendered; only a note that one is
                            // stored appears when it is non-blank.
                            if (s.token.isNotBlank()) Text("含 Token（已打码）", color = Color(0x998A4A5A), fontSize = 9.sp)
                        }
                        // Deletion is keyed by URL, then tick is bumped so both the list and the
                        // cached tool count are re-read after the removal.
                        Text("删", modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                            McpClient.removeServer(url = s.url); tick++; log = "已删除「${s.name}」，工具缓存已清"
                        }.padding(6.dp), color = Color(0xFFE53935), fontSize = 11.sp)
                    }
                }

                // The add form is shown only after the add button sets showAdd; cancelling hides
                // it but keeps the typed text.
                if (showAdd) {
                    Column(Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFFFF8FA))
                        .border(1.5.dp, Color(0xFFFF8FB3), RoundedCornerShape(10.dp)).padding(10.dp)) {
                        Field("名字（随便起，如 Context7）", nameIn, { nameIn = it })
                        Field("服务器 URL（…/mcp 结尾）", urlIn, { urlIn = it })
                        Field("Token（可选，Bearer 认证）", tokIn, { tokIn = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                            // addServer reports its outcome as a message, and a save counts as
                            // successful only if that message starts with the saved prefix. On
                            // success the inputs are cleared, the form closes and tick reloads the
                            // list. Otherwise the message is shown and the inputs are kept so they
                            // can be corrected.
                            Button(onClick = {
                                val msg = McpClient.addServer(name = nameIn, url = urlIn, token = tokIn)
                                if (msg.startsWith("已保存")) { nameIn = ""; urlIn = ""; tokIn = ""; showAdd = false
                                    tick++; log = "$msg，点「连接测试」拉取工具" } else log = msg
                            }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8)),
                                contentPadding = PaddingValues(14.dp, 4.dp)) { Text("保存", color = Color.White, fontSize = 12.sp) }
                            Button(onClick = { showAdd = false },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0x33000000)),
                                contentPadding = PaddingValues(14.dp, 4.dp)) { Text("取消", color = Color(0xFF8A4A5A), fontSize = 12.sp) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Opening the form clears any earlier message so stale results don't sit above it.
                Button(onClick = { showAdd = true; log = "" },
                    modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color(0x33E98CA8))) {
                    Text("➕ 添加服务器", color = Color(0xFF8A4A5A), fontSize = 13.sp) }
                // The empty check uses the servers snapshot from the last tick, so it reflects the
                // list as currently shown.
                Button(onClick = {
                    if (servers.isEmpty()) { log = "先加一个服务器"; return@Button }
                    busy = true; log = "连接中…"
                    scope.launch(Dispatchers.IO) {
                        // connectAndRefresh runs on the IO dispatcher and returns a message. That
                        // message replaces the connecting text, busy is reset, and tick is bumped
                        // so the cached tool count above reflects the new fetch.
                        mcpSheetConnectJob(logState, busyState, tickState)
                    }
                },
                    modifier = Modifier.weight(1f), enabled = !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8))) {
                    Text(if (busy) "连接中…" else "连接测试", color = Color.White, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * Draws a small label above a bordered single text field. The caller owns the text: value is shown
 * as passed, and each edit goes back only through onChange.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, password: Boolean = false) {
    Text(label, color = Color(0xFF8A4A5A), fontSize = 10.sp)
    BasicTextField(value = value, onValueChange = onChange,
        textStyle = TextStyle(color = Color(0xFF3A2530), fontSize = 13.sp),
        cursorBrush = SolidColor(Color(0xFFFF4D94)),
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp)).background(Color.White)
            .border(1.dp, Color(0x44FF8FB3), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp))
}
