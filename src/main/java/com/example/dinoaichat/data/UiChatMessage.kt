package com.example.dinoaichat.data

/**
 * The chat screen's message: the same fields as a recorded ConversationMessage.
 */
typealias UiChatMessage = ConversationMessage
