/*
 * Places the custom-topic button and the topic chips in a full-width flow row. Items that do not
 * fit move to a new line. Each line is centered, with 12.dp between items and 16.dp between lines.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SetupScreenTopicsSection(
    customTopic: MutableState<String>,
    showCustomTopicDialog: MutableState<Boolean>,
    selectedTopic: MutableState<String>
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The content function is an extension on FlowRowScope, so it can only be called inside a
        // flow row like this one.
        SetupScreenFlowRowContent(
            customTopic = customTopic,
            showCustomTopicDialog = showCustomTopicDialog,
            selectedTopic = selectedTopic
        )
    }
}
