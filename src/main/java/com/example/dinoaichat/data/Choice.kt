/*
 * Serializable choice pairing an index and message; finish_reason may be absent.
 */
package com.example.dinoaichat.data

import kotlinx.serialization.Serializable

@Serializable
data class Choice(
    val index: Int,
    val message: ChatMessage,
    val finish_reason: String? = null
)
