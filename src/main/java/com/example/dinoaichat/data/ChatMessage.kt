/*
 * Serializable role-and-content pair holding one message of a chat exchange.
 */
package com.example.dinoaichat.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
