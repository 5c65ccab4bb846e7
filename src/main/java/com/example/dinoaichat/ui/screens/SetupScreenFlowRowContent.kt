/*
 * Shows a custom-topic button followed by one chip per predefined topic, and all of them read and
 * write the three shared states. A non-blank custom topic overrides the chips, so no chip shows as
 * selected while it holds text.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.dinoaichat.config.BotTopics

@Composable
internal fun FlowRowScope.SetupScreenFlowRowContent(
    customTopic: MutableState<String>,
    showCustomTopicDialog: MutableState<Boolean>,
    selectedTopic: MutableState<String>
) {
    // ✨ 自訂主題按鈕
    CustomTopicButton(
        if (customTopic.value.isBlank()) "🌟 自選主題" else "\u270F\uFE0F ${customTopic.value}",
        customTopic.value.isNotBlank(),
        onClick = { showCustomTopicDialog.value = true }
    )

    BotTopics.allTopics.forEachIndexed { index, topic ->
        val isSelected = customTopic.value.isBlank() && selectedTopic.value == topic.name
        // Colors cycle by index through the palette. For example, with 5 colors the sixth topic
        // (index 5) wraps back to the first color.
        val topicColor =
            FriendlyBlueTheme.topicColors[index % FriendlyBlueTheme.topicColors.size]

            // Tapping a chip clears the custom topic, which makes the chip's selection visible
            // again.
            TopicChip(
                topic = topic.name,
                isSelected = isSelected,
                color = topicColor,
                onClick = {
                    selectedTopic.value = it
                    customTopic.value = ""
                }
            )
    }
}
