/*
 * Serializable login reply: code and msg are required, and data defaults to null when absent.
 */
package com.example.dinoaichat.service

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val code: String,
    val data: LoginData? = null,
    val msg: String
)
