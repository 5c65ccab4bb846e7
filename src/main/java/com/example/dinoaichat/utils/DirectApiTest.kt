/*
 * Sends one fixed chat request to the endpoint and key in ApiConfig and returns the outcome as a
 * single line of text. On success the result is "HTTP <code>: <body>". If anything throws, the
 * result is "Exception: <class> - <message>". Each step is also logged under TAG, so the result
 * can be read in logcat as well as by the caller.
 */
package com.example.dinoaichat.utils

import android.util.Log
import com.example.dinoaichat.config.ApiConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DirectApiTest {
    private const val TAG = "DirectApiTest"

    /**
     * 直接測試 DeepSeek API 調用
     */
    suspend fun testDirectApiCall(): String {
        // The connection, the write and the read run on the IO dispatcher, so a caller on the main
        // thread only suspends here.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "開始直接API測試...")

                // 構建請求
                val url = URL(ApiConfig.DEEPSEEK_API_URL)
                // A URL whose scheme does not give an HttpURLConnection fails this cast, and the
                // catch block reports it.
                val connection = url.openConnection() as HttpURLConnection

                connection.apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer ${ApiConfig.DEEPSEEK_API_KEY}")
                    // doOutput has to be true before outputStream is requested below; the body is
                    // written through that stream.
                    doOutput = true
                }

                val requestBody = """
                    {
                        "model": "deepseek-chat",
                        "messages": [
                            {
                                "role": "user",
                                "content": "Hello"
                            }
                        ]
                    }
                """.trimIndent()

                Log.d(TAG, "發送請求: $requestBody")

                // 發送請求
                OutputStreamWriter(connection.outputStream).apply {
                    // The writer is flushed and closed before responseCode is read, so the whole
                    // body is sent before the status is awaited.
                    write(requestBody)
                    flush()
                    close()
                }

                // 讀取回應
                val responseCode = connection.responseCode
                Log.d(TAG, "回應碼: $responseCode")

                // Only status 200 reads inputStream; every other code reads errorStream, and a
                // null errorStream gives the fixed placeholder text.
                val response = if (responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    connection.errorStream?.bufferedReader()?.readText() ?: "No error message"
                }

                Log.d(TAG, "回應內容: $response")
                "HTTP $responseCode: $response"

            } catch (e: Exception) {
                // Every Exception, from URL parsing to reading the reply, is logged with its stack
                // trace and returned as text instead of being thrown.
                Log.e(TAG, "直接API測試失敗", e)
                "Exception: ${e::class.simpleName} - ${e.message}"
            }
        }
    }
}
