/*
 * Sends one fixed chat request to the configured DeepSeek endpoint and reduces the outcome to a
 * short status string, logging each step. One shared Ktor client is built when the object is first
 * used and is reused by every call. The returned text is a success line with the status, a failure
 * line with the status and body, or the exception class and message.
 */
package com.example.dinoaichat.service

import android.util.Log
import com.example.dinoaichat.config.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

object SimpleDeepSeekTest {
    private const val TAG = "SimpleDeepSeekTest"
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                // Lets any JSON decoding through this client skip response fields that have no
                // matching property.
                ignoreUnknownKeys = true
            })
        }
    }
    
    /**
     * Any Exception from the request or body read is returned as a message string, so callers
     * always get text and never a thrown error; only a cancellation of the caller is rethrown.
     */
    suspend fun testSimpleRequest(): String {
        return try {
            Log.d(TAG, "=== 開始簡單API測試 ===")
            
            // This raw JSON literal is sent unchanged as the body, so the model name and message
            // must be edited here by hand.
            val requestBody = """{
    "model": "deepseek-chat",
    "messages": [
        {
            "role": "user",
            "content": "Hello"
        }
    ]
}"""
            
            Log.d(TAG, "請求體: $requestBody")
            Log.d(TAG, "API URL: ${ApiConfig.DEEPSEEK_API_URL}")
            // Only logs whether the key is set, so the key itself never reaches the log.
            Log.d(TAG, "API Key: ${if (ApiConfig.DEEPSEEK_API_KEY.isNotEmpty()) "set" else "missing"}")
            
            val response = client.post(ApiConfig.DEEPSEEK_API_URL) {
                header("Content-Type", "application/json")
                // An empty key still sends the header, as "Bearer " with nothing after it.
                header("Authorization", "Bearer ${ApiConfig.DEEPSEEK_API_KEY}")
                setBody(requestBody)
            }
            
            Log.d(TAG, "HTTP狀態: ${response.status}")
            Log.d(TAG, "回應頭: ${response.headers}")
            
            // The body is read before the status check, so the failure message can include it.
            val responseText = response.bodyAsText()
            Log.d(TAG, "回應內容: $responseText")
            
            // isSuccess is true only for 2xx status codes.
            if (response.status.isSuccess()) {
                "成功！狀態: ${response.status}"
            } else {
                "失敗！狀態: ${response.status}, 內容: $responseText"
            }
            
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this clause must come before the
            // general one, or cancellation would be turned into a message.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "API測試異常", e)
            "異常: ${e::class.simpleName} - ${e.message}"
        }
    }
}
