/*
 * Serializable data holder for a reply made of a code string and a message string.
 */
package com.example.dinoaichat.service

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val code: String,
    val msg: String
)
