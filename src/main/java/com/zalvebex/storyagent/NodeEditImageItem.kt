/*
 * Renders the editor for one image reference: a text field bound to the caller's image string,
 * buttons that launch a video or gallery picker, a clear button and a caption echoing the current
 * value. All state lives in MutableState objects passed in, so the caller owns it and this class
 * only reads and writes through delegates. Each picker button writes -1 into the shared
 * pick-target state before launching; the result goes to whatever callback the launcher was
 * registered with.
 */
package com.zalvebex.storyagent

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 单个「图片引用 + 填充方式」item。 */
internal class NodeEditImageItem(
    private val imageState: MutableState<String>,
    private val vidPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val imgPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pickTargetState: MutableState<Int>,
) {
    /**
     * Delegated properties route every read and write through the passed MutableState, so changes
     * trigger recomposition and survive this object being recreated.
     */
    private var image by imageState
    private var pickTarget by pickTargetState

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(8.dp))
        Field("图片引用（images/xxx.jpg，留空=无图）", image, { image = it })
        // 填充方式：选视频 / 选图片 / 清空（仅在已有引用时显示）。
        Row(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Setting pickTarget before launch means the shared state already holds -1 when the
            // picker returns.
            Box(
                Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0x339C7BD8))
                    .clickable { pickTarget = -1; vidPicker.launch("video/*") }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("🎬 选视频", color = Color(0xFF6A4A8A), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Box(
                Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0xE6E98CA8))
                    .clickable { pickTarget = -1; imgPicker.launch("image/*") }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("从相册选图", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // isNotBlank also hides the button for whitespace-only input such as "  ", even though
            // the string is not empty.
            if (image.isNotBlank()) {
                Box(
                    Modifier.clip(RoundedCornerShape(9.dp)).background(Color(0x22F44336))
                        .clickable { image = "" }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text("清空", color = Color(0xFFE53935), fontSize = 12.sp)
                }
            }
        }
        // ifBlank shows 无 for both "" and whitespace-only references.
        Text(
            "已引用：" + image.ifBlank { "无" },
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0x998A4A5A),
            fontSize = 10.sp
        )
    }
}
