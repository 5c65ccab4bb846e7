/*
 * Serializable login request: acc, time and secret are required, while dudid and ls fall back to
 * their defaults.
 */
package com.example.dinoaichat.service

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val acc: String,
    val time: String,
    val secret: String,
    val dudid: String? = null, // 可选
    val ls: String = "YOUR_LS_KEY"
)
