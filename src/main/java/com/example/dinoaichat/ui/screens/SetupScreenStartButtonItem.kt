/*
 * Adds the list item that holds the start button. On click, the button reads the current language,
 * level and topic states and passes them to onStart. The topic sent is the custom topic if it has
 * non-blank text, otherwise the selected predefined topic name, which matches how the topic chips
 * show selection. The container is transparent and the content padding is empty, so the inner box
 * lays out the rocket icon, label and arrow across the full 65.dp rounded area.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dinoaichat.config.KnowledgeLevel
import com.example.dinoaichat.config.LanguageMode

/**
 * The states are read only inside the click lambda, so onStart gets their values at tap time. For
 * example, if customTopic is "   " and selectedTopic is "X", isNotBlank is false and onStart
 * receives "X". Whitespace-only custom text is never passed on.
 */
internal fun LazyListScope.SetupScreenStartButtonItem(
    onStart: (LanguageMode, KnowledgeLevel, String) -> Unit,
    selectedLanguage: MutableState<LanguageMode>,
    selectedLevel: MutableState<KnowledgeLevel>,
    customTopic: MutableState<String>,
    selectedTopic: MutableState<String>
) {
    item {
        // The 40.dp spacer above and the 32.dp spacer below set the button apart from the items
        // around it.
        Spacer(Modifier.height(40.dp))

        // 開始按鈕
        Button(
            onClick = {
                onStart(
                    selectedLanguage.value,
                    selectedLevel.value,
                    if (customTopic.value.isNotBlank()) customTopic.value else selectedTopic.value
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(65.dp)
                .clip(RoundedCornerShape(32.dp)),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent // 透明背景
            ),
            contentPadding = PaddingValues()
        ) {
            // With the padding removed, fillMaxSize lets this box cover the whole button, so the
            // row is centered in the clipped shape.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Neither icon has a content description, so accessibility services announce
                    // only the label text.
                    Icon(
                        Icons.Filled.RocketLaunch,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = FriendlyBlueTheme.textPrimary
                    )
                    // This gap and the one after the label are both 10.dp, so the icons sit evenly
                    // on each side.
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "開始對話",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        color = FriendlyBlueTheme.textPrimary
                    )
                    Spacer(Modifier.width(10.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = FriendlyBlueTheme.textPrimary
                    )
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }
}
