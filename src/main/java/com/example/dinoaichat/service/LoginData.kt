/*
 * Serializable login record whose token defaults to null when the field is absent.
 */
package com.example.dinoaichat.service

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(
    val remark: String,
    val uname: String,
    val endDate: String,
    val startDate: String,
    val token: String? = null
)
