/*
 * Renders one editable entry of a story node's option list, bound to the option at index i in a
 * shared MutableState list. Each edit assigns a new list instead of changing the old one, so
 * Compose sees the state change and recomposes. The delete box removes entry i. The pick box
 * writes "option:$i" into pickingRoute, leaving the code that observes it to choose the target.
 * Index i must be within options.value when this composes.
 */
package com.zalvebex.storyagent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 选项分支编辑行，支持编辑选项文本与跳转目标节点，指定对应item索引
 * 每个选项的“选”按钮将对应的 "option:$i" 赋给 pickingRoute
 */
@Composable
fun LazyItemScope.NodeEditOptionItem(
    i: Int,
    options: MutableState<List<StoryProject.Option>>,
    pickingRoute: MutableState<String?>
) {
    // Two stacked rows: the option text with its delete box, then the jump target with its pick
    // box.
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 选项文本编辑，带删除按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onValueChange copies the list, puts copy(text = v) in slot i and assigns the copy;
            // for example, with options [A, B] and i = 1, typing "x" gives [A, B.copy(text =
            // "x")].
            OutlinedTextField(
                value = options.value[i].text,
                onValueChange = { v ->
                    options.value = options.value.toMutableList().also { l ->
                        l[i] = options.value[i].copy(text = v)
                    }
                },
                modifier = Modifier.weight(1f),
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                singleLine = true,
                placeholder = { Text("选项文本") },
            )
            // Fixed 24dp square with a translucent red fill, used as the delete control.
            Box(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(24.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x33F44336))
                    .clickable {
                        // Keeps every entry whose index is not i, so [A, B, C] with i = 1 becomes
                        // [A, C]; later options shift down one place and get new indices on the
                        // next composition.
                        options.value =
                            options.value.filterIndexed { idx, _ -> idx != i }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "\u00d7",
                    color = Color(0xFFE53935),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // 跳转目标编辑，带选择按钮
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the same copy-and-replace pattern as the text field but updates target, so a
            // node ID can also be typed directly.
            OutlinedTextField(
                value = options.value[i].target,
                onValueChange = { v ->
                    options.value = options.value.toMutableList().also { l ->
                        l[i] = options.value[i].copy(target = v)
                    }
                },
                modifier = Modifier.weight(1f).padding(top = 4.dp),
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                singleLine = true,
                placeholder = { Text("跳转目标节点ID") }
            )
            // A click sets pickingRoute to the option's key, for example "option:2" for the third
            // option, which tells the observer which option the picked node belongs to.
            Box(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFE98CA8))
                    .clickable { pickingRoute.value = "option:$i" }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("\u9009", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
