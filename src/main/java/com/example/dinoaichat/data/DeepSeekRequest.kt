/*
 * Request body serialized for the DeepSeek chat call, non-streaming by default.
 */
package com.example.dinoaichat.data

import kotlinx.serialization.Serializable

@Serializable
data class DeepSeekRequest(
    val model: String = "deepseek-chat",
    val messages: List<ChatMessage>,
    val stream: Boolean = false
)
