/*
 * Serializable data holder carrying two strings, acc and token.
 */
package com.example.dinoaichat.service

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    val acc: String,
    val token: String
)
