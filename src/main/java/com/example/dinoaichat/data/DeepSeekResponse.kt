package com.example.dinoaichat.data

import kotlinx.serialization.Serializable

/**
 * A chat-completions reply; only choices is required, usage may be absent.
 */
@Serializable
data class DeepSeekResponse(
    val choices: List<Choice>,
    val usage: Usage? = null
)
