/*
 * Renders a chat message that shares a script as a card, mirroring its layout by whether the
 * current user sent it and handing taps on the import button to the caller.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a shared-script card: the sender's avatar, the share line, the script code and an
// import button.
@Composable
private fun ShareCard(m: CMsg, mine: Boolean, onImport: () -> Unit) {
    // The mine flag drives the row's arrangement and the avatar's side, so the user's own shares
    // sit at the right edge and others' at the left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // For others' messages the avatar and its gap come before the bubble; own messages get
        // them after it instead.
        if (!mine) { Avatar(m.name, m.dev); Spacer(Modifier.width(8.dp)) }
        // The bubble width is capped at 270dp, so long text wraps rather than widening the card.
        Column(Modifier.widthIn(max = 270.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // Own shares leave out the sender name and keep only the share label, while others get
            // their name and a separator in front.
            val who = if (mine) "" else "${m.name} · "
            Text("${who}分享了剧本", color = Color(0x998A4A5A), fontSize = 10.sp)
            Spacer(Modifier.height(3.dp))
            Column(Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)) {
                Text("📜 剧本口令 ${m.code}", color = Color(0xFFFF4D94), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(m.text, color = Color(0xFF3A2530), fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Because clickable comes before padding, the whole pill, including its vertical
                // padding, takes taps. The 999dp radius rounds the ends fully at any height.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(999.dp)).background(Color(0x15FF5C9E)).clickable { onImport() }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    Text("点我导入试玩", color = Color(0xFFFF4D94), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // This mirrors the leading avatar. For own messages the spacer and avatar follow the
        // bubble.
        if (mine) { Spacer(Modifier.width(8.dp)); Avatar(m.name, m.dev) }
    }
}
