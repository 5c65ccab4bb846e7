/*
 * Wraps the topic chooser in a titled setup section and adds it to the lazy list as one item. The
 * three state holders are passed through unchanged.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.runtime.MutableState

internal fun LazyListScope.SetupScreenTopicsItem(
    customTopic: MutableState<String>,
    showCustomTopicDialog: MutableState<Boolean>,
    selectedTopic: MutableState<String>
) {
    item {
        SetupSection(title = "🎯 選擇話題", icon = Icons.Default.Pets) {
            // The holders themselves are passed, not their values, so the chips and the dialog
            // flag can write back to the caller's state.
            SetupScreenTopicsSection(
                customTopic = customTopic,
                showCustomTopicDialog = showCustomTopicDialog,
                selectedTopic = selectedTopic
            )
        }
    }
}
