/*
 * Holds the in-app tutorial as an ordered list of titled pages and shows it in a paged overlay.
 * TUTORIALS is the only data source: TutorialDialog keeps just the current index into it, renders
 * that entry's title and lines, and moves the index with the previous and next buttons. Closing is
 * left to the caller through onDismiss, which both the backdrop and the close button call. The
 * overlay keeps no visibility state of its own, so it disappears only when the caller stops
 * composing it.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List position is the page number: startPage and the "第 n / N 篇" counter both index into this
 * order. Each entry is built from a title string and a list of lines, and each line is drawn as
 * its own Text.
 */
val TUTORIALS = listOf(
    Tutorial("① 先让 AI 能用（默认已经配好）", listOf(
        "这一版开箱即通：默认已经配好大模型（1M 上下文），密钥池里有 10 把 Key 自动轮流用。",
        "觉得慢想换个快的：预设里有「GLM 5.3 Flash」（热门、快、便宜），装上就行。",
        "什么都不用填，直接去底部【💬 AI 对话】说句话试试。",
        "",
        "想换模型 / 换地址：点屏幕顶部中间那块【模型名】→ 弹出「模型方案」",
        "  · 【🧩一键预设】→ 选一条 →【装上】",
        "  · 【🔍自检】→ 显示「✅ 通了」就说明这条路能走",
        "  · 显示「域名解析失败 / 连接超时」= 你的网络到不了这个地址（国内常见）",
        "    解决：让发你配置的人给个中转地址；或【📥导入配置】选中对方给的 json",
        "",
        "🔑 密钥池（设置 → API Key 下面那块）：",
        "  · 多把 Key 轮着用；某把失败就换下一把，转一圈还会轮回来（不会一次错就废）",
        "  · 【🔍一键测活】会真发小请求，告诉你哪几把是好的（可用/不可用）",
        "  · 别人又给了你 Key：粘到框里 →【＋加进池子】",
        "",
        "在聊天里收到一段文字配置？点【📋粘贴导入】粘进去 →【导入并启用】"
    )),
    Tutorial("② 建一个剧本（或导入现成的）", listOf(
        "· 底部选【📖 剧情】这个 Tab",
        "· 还没有剧本：点顶部【＋新建】，起个名字（比如 第一章）",
        "· 手上有别人发的剧本：点顶部【导入 JSON/ZIP】（带图的是 zip，也能选）",
        "· 顶部【剧本：xxx】是下拉，随时切换；一个 App 里可以放很多个剧本",
        "",
        "画布上最常用的三个手势：",
        "  · 点一下节点 = 选中（底部出现 编辑/连线/复制/删除）",
        "  · 双击节点 = 打开编辑；双击空白 = 在那里新建一个节点",
        "  · 单指拖空白 = 平移；双指 = 放大缩小；按住节点 = 挪位置",
        "  · 画布上方【节点流 / 句子流】：节点流看结构，句子流一句一句读"
    )),
    Tutorial("③ 怎么跟 AI 说（最省事的一步）", listOf(
        "· 底部选【💬 AI 对话】，直接说人话，不用管格式：",
        "    「给 S1 写 5 句开场：雨夜、地铁，每句别超过 20 字」",
        "    「把 S2 拆成两个选项，一个去 S3，一个去 S4」",
        "    「S1 的台词写得更冷一点」",
        "    「给 S1 的每一句都配一张雨夜的图」",
        "",
        "· 它一次只改一件事；改了会弹一张【工具调用】卡片，点开能看到具体改了什么",
        "· 不满意就说「刚才那句改回去」「再来一版更短的」，它会接着改",
        "· 改坏了也能退：顶部【↩ 撤销】，它自己改的和你手改的都能退（最多 5 步）",
        "",
        "剧本结构有毛病（走不到结局 / 断链 / 空节点）：",
        "  顶部点【🩺 体检】→ 报告里点【✨ 用 AI 修】→ 它自己去接线修好，"
    )),
    Tutorial("④ 自己动手改（画布 + 编辑器）", listOf(
        "· 点节点 → 底部【编辑】→ 弹窗里就能改",
        "",
        "改节点 id：",
        "  · 可以写中文；改了之后所有指向它的连线会自动一起改，不会断",
        "  · 保存时会提示「顺带把 N 处连线改到新 id」",
        "",
        "连线不用手打 id —— 两条路：",
        "  · 按住节点右边的粉色【→】圆点，拖到目标节点上松手",
        "  · 或选中节点 → 点【连线】→ 再点目标节点",
        "  · 松手后选一种连法：作为下一节点 / 加一个选项 / 小游戏赢了去 / 输了去",
        "",
        "其他防手滑：",
        "  · 所有「去哪」的框右边都有【选】：点开搜节点，打错字不会断链",
        "  · 保存前自动查（空 id / 重名 / 目标不存在 / 没出口），有问题先弹清单",
        "  · 【↩ 撤销】退一步；【🩺 体检】看整本剧本通不通")),
    Tutorial("⑤ 给每一句配图", listOf(
        "· 节点【编辑】→ 每句台词右边那个方块【图】→ 从相册选一张",
        "· 图会拷进共享目录，节点里自动写好路径（不用你管）",
        "· 每句下面第二行的 ↑↓⧉ = 调顺序 / 复制这一句（写错不用重打）",
        "· 懒得手动：直接跟 AI 说「给 S1 的每一句配一张雨夜的图」，它自己配",
        "· 画布上方切到【句子流】：一句一张卡，带图位，点图名看大图",
        "· 图引用写法：images/xxx.png；找不到图时游戏端会显示「图片缺失」，不会崩")),
    Tutorial("⑥ 写进游戏 & 常见问题", listOf(
        "· 点右上角【写入游戏】→ 剧本写到 Download/storydata/project.json",
        "· 写入 / 导出前会自动体检：有问题就把红色报告顶到横幅，含【✨ 用 AI 修】",
        "· 游戏端：首页【剧情】→ 扫描到的剧情点【导入】→ 开始游戏时选它",
        "· 进游戏是空白？说明那个节点没有台词（Agent 里会写「台词（0 句）」）",
        "· 安卓 11 以上：两个 App 都要在系统里开【所有文件访问】，否则读不到剧本和配图",
        "· 找不到功能入口：右上角【☰】菜单里有 教程 / AI 设置 / 导入导出 / 关于")),
)

/**
 * Draws a dimmed full-screen backdrop with a card centred in it. The card shows one tutorial page
 * at a time, with navigation buttons at the bottom.
 */
@Composable
fun TutorialDialog(onDismiss: () -> Unit, startPage: Int = 0) {
    // The initial page is clamped into range, so startPage 9 with six tutorials opens page index
    // 5, and -1 opens index 0. The clamp needs TUTORIALS to be non-empty, because coerceIn throws
    // when the range is 0..-1. remember has no key, so a later change to startPage does not move
    // an already open dialog.
    var page by remember { mutableStateOf(startPage.coerceIn(0, TUTORIALS.size - 1)) }
    // A tap anywhere on the dimmed area outside the card calls onDismiss.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card takes 95% of the width and 90% of the height. Its fixed height is what gives
        // the scroll area below a bounded space to fill.
        Column(
            Modifier
                .fillMaxWidth(0.95f).fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFFDF6F9))
                // swallows taps on the card so they don't reach the backdrop and dismiss
                .clickable {}
                .padding(16.dp)
        ) {
            Text(TUTORIALS[page].title, color = Color(0xFF8A4A5A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The index is zero-based, so page 0 shows as 第 1 / 6 篇.
            Text("第 ${page + 1} / ${TUTORIALS.size} 篇", color = Color(0x998A4A5A), fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))

            // weight(1f) gives the scrolling body whatever height is left after the header and the
            // button row. Long pages then scroll while the buttons stay on screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                TUTORIALS[page].lines.forEach {
                    Text(it, Modifier.padding(bottom = 5.dp), color = Color(0xFF3A2530), fontSize = 13.sp, lineHeight = 21.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both the enabled flag and the guard inside the lambda check the lower bound. On
                // the first page, "上一篇" is greyed out and a click cannot move the index below 0.
                Button({ if (page > 0) page-- }, Modifier.weight(1f), enabled = page > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0x33E98CA8))) { Text("上一篇") }
                // This mirrors the previous button. On the last page, index TUTORIALS.size - 1,
                // the button is disabled and page stays in range.
                Button({ if (page < TUTORIALS.size - 1) page++ }, Modifier.weight(1f), enabled = page < TUTORIALS.size - 1,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE98CA8))) { Text("下一篇") }
                // Calls the same onDismiss as the backdrop. Its weight of 0.8 makes it a little
                // narrower than the two navigation buttons.
                Button(onDismiss, Modifier.weight(0.8f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0x33000000))) { Text("关闭") }
            }
        }
    }
}
