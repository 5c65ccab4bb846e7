package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.example.dinoaichat.data.UiChatMessage
import com.example.dinoaichat.viewmodel.ChatViewModel

// One bubble per message; its actions read the message or its translation aloud.
internal fun LazyListScope.chatMessageItems(
    items: List<UiChatMessage>,
    key: (index: Int, message: UiChatMessage) -> Any,
    viewModel: ChatViewModel
) {
    // Keys come from the caller and must be unique within the list, as Compose rejects duplicate
    // keys. Stable keys let bubbles keep their state when messages change.
    itemsIndexed(items, key = key) { _, message ->
        ChatMessageBubble(
            message,
            { viewModel.speakMessage(it) },
            { viewModel.speakTranslation(it) }
        )
    }
}
