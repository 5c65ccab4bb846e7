package com.example.dinoaichat.service

import android.util.Log
import com.example.dinoaichat.config.ApiConfig
import com.example.dinoaichat.data.ChatMessage
import com.example.dinoaichat.data.DeepSeekRequest
import com.example.dinoaichat.data.DeepSeekResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DeepSeekService {

    companion object {
        private const val TAG = "DeepSeekService"
    }
    /**
     * A single client serves every request from this instance. prettyPrint only changes how
     * outgoing bodies are formatted, not what they contain.
     */
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                isLenient = true
                prettyPrint = true
            })
        }
    }

    // A persistent list to hold the conversation history, setting the AI's personality.
    private val conversationHistory = mutableListOf(
        ChatMessage(
            role = "system",
            content = ApiConfig.SYSTEM_PROMPT
        )
    )

    /**
     * Replaces the conversation history with a new system prompt.
     */
    fun updateSystemPrompt(newSystemPrompt: String) {
        // This drops every earlier turn, not only the old system entry, so the next request starts
        // with just the new prompt.
        conversationHistory.clear()
        conversationHistory.add(
            ChatMessage(
                role = "system",
                content = newSystemPrompt
            )
        )
        // take(100) limits only the logged text. The "..." is added even when the prompt is
        // shorter than that.
        android.util.Log.d(TAG, "系統提示已更新: ${newSystemPrompt.take(100)}...")
    }

    /**
     * Sends a user's text to the DeepSeek AI and gets a conversational reply.
     * @param userInput The child's input text.
     * @return The AI's reply as a string.
     */
    suspend fun sendMessage(userInput: String): String {
        // Every failure path below returns the same fixed message rather than throwing, so callers
        // receive a reply string in all cases.
        return try {
            // Check if API key is configured
            if (ApiConfig.DEEPSEEK_API_KEY.isBlank()) {
                android.util.Log.e(TAG, "DeepSeek API Key is missing. Configure DEEPSEEK_API_KEY in gradle.properties")
                return "網路連線似乎有問題，請重新試試"
            }

            // The user entry goes into the history only together with a reply. If any later step
            // fails, the history stays as it was, so a retry does not send the turn twice.
            android.util.Log.d(TAG, "=== DeepSeek API 調用開始 ===")
            android.util.Log.d(TAG, "用戶輸入: '$userInput'")

            // The user message is sent after the history
            val userMessage = ChatMessage(role = "user", content = userInput)

            // Create the request object
            val requestData = DeepSeekRequest(
                messages = conversationHistory + userMessage
            )

            // 記錄 API 請求詳情
            android.util.Log.d(TAG, "API URL: ${ApiConfig.DEEPSEEK_API_URL}")
            android.util.Log.d(TAG, "對話歷史長度: ${conversationHistory.size}")
            // This uses the default Json, which leaves encodeDefaults off. The logged text can
            // therefore omit defaulted fields that the client's own Json does send.
            android.util.Log.d(TAG, "序列化的JSON: ${Json.encodeToString(DeepSeekRequest.serializer(), requestData)}")

            // Make the API request
            val response: HttpResponse = client.request {
                url(ApiConfig.DEEPSEEK_API_URL)
                header("Authorization", "Bearer ${ApiConfig.DEEPSEEK_API_KEY}")
                contentType(ContentType.Application.Json)
                setBody(requestData)
                method = HttpMethod.Post
            }

            android.util.Log.d(TAG, "HTTP狀態: ${response.status}")

            if (!response.status.isSuccess()) {
                val errorText = response.bodyAsText()
                android.util.Log.e(TAG, "HTTP錯誤: ${response.status}, 內容: $errorText")
                return "網路連線似乎有問題，請重新試試"
            }

            // Get and parse the JSON response
            val responseText = response.bodyAsText()
            android.util.Log.d(TAG, "原始回應: $responseText")

            // 使用 Json 解析回應
            val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
            // This inner catch returns directly, so a decode failure never reaches the outer
            // handler. It gets its own log message instead.
            val responseData: DeepSeekResponse = try {
                json.decodeFromString<DeepSeekResponse>(responseText)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "JSON解析失敗", e)
                return "網路連線似乎有問題，請重新試試"
            }
            android.util.Log.d(TAG, "JSON解析成功")
            android.util.Log.d(TAG, "選項數量: ${responseData.choices.size}")

            // Extract the actual reply content from the AI
            val aiReply = responseData.choices.firstOrNull()?.message?.content
            // The user and assistant entries are added only when a reply exists. A missing reply
            // leaves the history unchanged.
            if (aiReply != null) {
                android.util.Log.d(TAG, "AI 回應: '$aiReply'")
                // Add the turn and the AI's reply to the history for future context
                conversationHistory.add(userMessage)
                conversationHistory.add(ChatMessage(role = "assistant", content = aiReply))
                aiReply
            } else {
                android.util.Log.e(TAG, "AI 回應為空")
                "網路連線似乎有問題，請重新試試"
            }

        } catch (e: Exception) {
            android.util.Log.e(TAG, "DeepSeek API 調用失敗", e)
            android.util.Log.e(TAG, "錯誤類型: ${e::class.simpleName}")
            android.util.Log.e(TAG, "錯誤信息: ${e.message}")
            "網路連線似乎有問題，請重新試試"
        }
    }

    /**
     * Field names must match the JSON keys that the system prompt in correctGrammar asks the model
     * to return.
     */
    @Serializable
    data class GrammarResult(val corrected: String, val explanation_zh: String)

    /**
     * Correct grammar only; do not add extra punctuation. Return JSON {corrected, explanation_zh}.
     */
    suspend fun correctGrammar(rawUtterance: String): GrammarResult? {
        /**
         * This call sends its own two-message list and never reads or changes conversationHistory.
         * It returns null for a missing key, a non-2xx status, an undecodable response or empty
         * content.
         */
        if (ApiConfig.DEEPSEEK_API_KEY.isBlank()) return null
        return try {
            val messages = listOf(
                ChatMessage(role = "system", content = "你是一位英語口語文法老師。任務：1) 只糾正文法（忽略標點與大小寫），2) 不新增任何標點，3) 以JSON回覆：{\"corrected\": \"修正句子\", \"explanation_zh\": \"用繁體中文簡述錯在哪與如何修正\"}。請確保回應使用繁體中文。"),
                ChatMessage(role = "user", content = rawUtterance)
            )
            val response: HttpResponse = client.request {
                url(ApiConfig.DEEPSEEK_API_URL)
                header("Authorization", "Bearer ${ApiConfig.DEEPSEEK_API_KEY}")
                contentType(ContentType.Application.Json)
                setBody(DeepSeekRequest(messages = messages))
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) return null
            val text = response.bodyAsText()
            val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
            val parsed = json.decodeFromString<DeepSeekResponse>(text)
            val content = parsed.choices.firstOrNull()?.message?.content ?: return null
            // If the model's content is not the requested JSON object, the whole content becomes
            // the corrected text and the explanation is left empty.
            try {
                json.decodeFromString<GrammarResult>(content)
            } catch (_: Exception) {
                // Fallback: treat content as plain text corrected sentence
                GrammarResult(corrected = content, explanation_zh = "")
            }
        } catch (_: Exception) {
            null
        }
    }

    // Case-insensitive check of the text against a fixed keyword list.
    private fun containsSensitiveContent(text: String): Boolean {
        // Matching is by substring. A longer word that contains a keyword, such as "chinaware",
        // also counts as a hit.
        val sensitiveKeywords = listOf("taiwan", "china", "independence", "communist", "democracy", "dpp", "kmt", "tpp")
        val lowerText = text.lowercase(Locale.ROOT)
        return sensitiveKeywords.any { lowerText.contains(it.lowercase(Locale.ROOT)) }
    }

    /**
     * Translate English text to Traditional Chinese using DeepSeek API
     * @param text The English text to translate
     * @return Traditional Chinese translation, a fixed message for filtered or failed requests, or null
     */
    suspend fun translateText(text: String): String? {
        // Null means no key, a non-2xx status or empty content. Filtered text and thrown
        // exceptions return fixed Chinese strings instead, so callers must not treat every
        // non-null result as a translation.
        if (ApiConfig.DEEPSEEK_API_KEY.isBlank()) return null

        // The keyword check runs before any request, so matching text is never sent to the API.
        if (containsSensitiveContent(text)) {
            return "此內容不適合翻譯"
        }

        return try {
            val messages = listOf(
                ChatMessage(
                    role = "system",
                    content = "你是一個機器翻譯引擎，專門負責英文到繁體中文的語言轉換工作。重要說明：這是純粹的語言翻譯任務，不是問答或對話。你的唯一任務是將輸入的英文文字直接翻譯成對應的繁體中文，無論內容是什麼話題。請忽略文字的語義和內容含義，只專注於語言轉換。輸出格式：{\"translation\": \"繁體中文翻譯結果\"}。注意：如果輸入包含不當內容，請輸出{\"translation\": \"此內容不適合翻譯\"}。"
                ),
                ChatMessage(role = "user", content = text)
            )

            val response: HttpResponse = client.request {
                url(ApiConfig.DEEPSEEK_API_URL)
                header("Authorization", "Bearer ${ApiConfig.DEEPSEEK_API_KEY}")
                contentType(ContentType.Application.Json)
                setBody(DeepSeekRequest(messages = messages))
                method = HttpMethod.Post
            }

            if (!response.status.isSuccess()) return null

            val responseText = response.bodyAsText()
            val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
            val responseData = json.decodeFromString<DeepSeekResponse>(responseText)

            val content = responseData.choices.firstOrNull()?.message?.content
                ?: return null

            return try {
                val jsonParser = Json { ignoreUnknownKeys = true }
                val jsonElement = jsonParser.parseToJsonElement(content.trim())
                // jsonObject throws when the content is not a JSON object, which falls to the
                // catch below. An object without "translation" falls back to the raw trimmed
                // content.
                val translation = jsonElement.jsonObject["translation"]?.jsonPrimitive?.content
                translation ?: content.trim()
            } catch (e: Exception) {
                // If JSON parsing fails, use the raw content as translation
                android.util.Log.w(TAG, "Translation JSON parsing failed, using raw content: ${e.message}")
                content.trim()
            }
        } catch (_: Exception) {
            "網路連線似乎有問題，請重新試試"
        }
    }

    /**
     * Clears the conversation history to start a new session.
     * This resets the AI's context while keeping the same personality.
     */
    fun clearHistory() {
        // This restores the built-in tutor prompt, not one set through updateSystemPrompt. A
        // custom prompt is lost after clearing.
        conversationHistory.clear()
        // Re-add the system prompt for the new conversation
        conversationHistory.add(
            ChatMessage(
                role = "system",
                content = ApiConfig.SYSTEM_PROMPT
            )
        )
    }
}
