/*
 * Renders one chat message bubble whose layout mirrors by ownership: others' messages sit on the
 * left with the avatar first and a sender line above, while one's own sit on the right with the
 * avatar after the bubble.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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

// Draws one chat message with its avatar, sender line, text and time.
// A long press on one's own message recalls it.
@Composable
private fun Bubble(m: CMsg, mine: Boolean, onRecall: () -> Unit){
    // Both the row arrangement and the column's alignment follow the mine flag, so the same
    // children flip sides without separate layouts.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if(mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        if(!mine){  Avatar(m.name, m.dev); Spacer(Modifier.width(8.dp)) }
        Column(Modifier.widthIn(max = 270.dp),
            horizontalAlignment = if(mine) Alignment.End else Alignment.Start) {
            // Only others' messages get the name and title line; one's own show no sender line.
            if(!mine){
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val admin = m.admin
                    // The admin flag both prefixes a star and switches the name to bold gold.
                    Text((if(admin) "⭐" else "") + m.name,
                        color = if(admin) Color(0xFFE9A23B) else Color(0x998A4A5A), fontSize = 10.sp,
                        fontWeight = if(admin) FontWeight.Bold else FontWeight.Normal)
                    // A blank title draws no badge; the 999.dp corner radius makes a full pill.
                    if(m.title.isNotBlank()){
                        Spacer(Modifier.width(4.dp))
                        Text(m.title, color = Color(0xFFFF5C9E),
                            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0x15FF5C9E)).padding(horizontal = 5.dp, vertical = 1.dp),
                            fontSize = 9.sp)
                    }
                }
                Spacer(Modifier.height(3.dp))
            }
            // The top-start corner is cut to 4.dp only for others' messages, the corner nearest
            // their avatar. onClick is empty because combinedClickable requires one, and the
            // long-press handler does nothing for others' messages.
            Box(Modifier.clip(RoundedCornerShape(topStart=if(mine)14.dp else 4.dp, topEnd=14.dp, bottomEnd=14.dp, bottomStart=14.dp))
                .background(if(mine) Color(0xFFFF5C9E) else Color(0xFFFFFFFF))
                .combinedClickable(onLongClick = { if(mine) onRecall() }, onClick = {}).padding(10.dp)) {
                Text(m.text, color = if(mine) Color.White else Color(0xFF3A2530), fontSize = 14.sp, lineHeight = 20.sp)
            }
            // Keeps the first 16 characters and turns T into a space, so yyyy-MM-ddTHH:mm:ss shows
            // as yyyy-MM-dd HH:mm; shorter strings pass through whole.
            Text(m.time.take(16).replace('T',' '), color = Color(0x668A4A5A), fontSize = 9.sp, modifier = Modifier.padding(top=2.dp))
        }
        if(mine){ Spacer(Modifier.width(8.dp)); Avatar(m.name, m.dev) }
    }
}
