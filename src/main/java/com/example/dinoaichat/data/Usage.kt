/*
 * Holds prompt, completion and total token counts; property names serve as serialized keys.
 */
package com.example.dinoaichat.data

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val prompt_tokens: Int,
    val completion_tokens: Int,
    val total_tokens: Int
)
