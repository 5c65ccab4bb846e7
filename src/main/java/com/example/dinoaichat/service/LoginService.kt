package com.example.dinoaichat.service

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.example.dinoaichat.config.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * Signs in and out at the account server (ApiConfig.LOGIN_API_URL) with JSON posts.
 */
class LoginService(private val context: Context) {

    companion object {
        private const val TAG = "LoginService"
    }

    /**
     * encodeDefaults is on, so the defaulted dudid and ls of LoginRequest are sent too.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
            })
        }
    }

    /**
     * Returns the server's answer, or null when no answer comes (no connection, a non-2xx status or
     * an undecodable body).
     */
    suspend fun login(username: String, password: String): LoginResponse? {
        val time = System.currentTimeMillis().toString()
        val request = LoginRequest(
            acc = username,
            time = time,
            secret = secret(password, time),
            dudid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        )
        return try {
            val response = post("login", request)
            if (response.status.isSuccess()) response.body<LoginResponse>() else null
        } catch (e: Exception) {
            Log.e(TAG, "登入請求失敗", e)
            null
        }
    }

    /**
     * Failures are thrown to the caller, which clears the local state either way.
     */
    suspend fun logout(acc: String, token: String): LogoutResponse =
        post("logout", LogoutRequest(acc, token)).body()

    private suspend inline fun <reified T> post(path: String, payload: T): HttpResponse =
        client.post("${ApiConfig.LOGIN_API_URL}/$path") {
            contentType(ContentType.Application.Json)
            setBody(payload)
        }

    /**
     * The password itself is never sent: the secret is the SHA-256 hex of the password followed by
     * the request time.
     */
    private fun secret(password: String, time: String): String =
        MessageDigest.getInstance("SHA-256").digest((password + time).toByteArray())
            .joinToString("") { "%02x".format(it) }
}
