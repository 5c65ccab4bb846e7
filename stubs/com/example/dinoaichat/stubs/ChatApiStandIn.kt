/*
 * STAND-IN, not the real service: a plain local replacement for the chat-completions API (an LLM),
 * for tests and the README's start on this machine. It answers POSTs in the API's JSON shape with
 * text computed from the request's own messages by a few plain rules; there is no model behind it.
 */
package com.example.dinoaichat.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChatApiStandIn : AutoCloseable {
    /** One message of a request: its role and content. */
    data class Message(val role: String, val content: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The messages of every request answered, in order of arrival. */
    val requests = CopyOnWriteArrayList<List<Message>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/chat/completions"

    init {
        server.createContext("/chat/completions") { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // Any header that starts with "Bearer " passes, so every key is accepted, whereas the real
        // chat-completions API answers 401 to a key it does not recognize.
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return respond(exchange, 401, error("missing bearer token"))
        }
        val messages = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
            .jsonObject["messages"]!!.jsonArray.map {
                Message(it.jsonObject["role"]!!.jsonPrimitive.content, it.jsonObject["content"]!!.jsonPrimitive.content)
            }
        requests += messages
        val system = messages.firstOrNull { it.role == "system" }?.content.orEmpty()
        val user = messages.lastOrNull { it.role == "user" }?.content.orEmpty()
        val content = when {
            "文法" in system -> grammar(user)
            "翻譯" in system -> translate(user)
            else -> chat(system, user)
        }
        val prompt = messages.sumOf { words(it.content) }
        val body = buildJsonObject {
            put("id", "standin-${requests.size}")
            put("object", "chat.completion")
            // The model name is fixed and the request's model field is ignored, whereas the real
            // API reports the model that served the request.
            put("model", "deepseek-chat")
            put("choices", JsonArray(listOf(buildJsonObject {
                put("index", 0)
                put("message", buildJsonObject { put("role", "assistant"); put("content", content) })
                put("finish_reason", "stop")
            })))
            put("usage", buildJsonObject {
                // Usage counts whitespace-separated words, not tokens from a tokenizer as the real
                // API does, so these numbers will not match real token counts.
                put("prompt_tokens", prompt)
                put("completion_tokens", words(content))
                put("total_tokens", prompt + words(content))
            })
        }
        respond(exchange, 200, body.toString())
    }

    /** A reply to the last user message, on the topic that the system prompt names in ‘…’. */
    private fun chat(system: String, user: String): String {
        val topic = Regex("‘(.+?)’").find(system)?.groupValues?.get(1)
        return if ("繁體中文" in system) {
            "你說「$user」。" + (topic?.let { "我們來聊聊${it}吧！" } ?: "我們來聊天吧！") + "你最想知道什麼呢？"
        } else {
            "You said: $user " + (topic?.let { "Let's talk about $it. " } ?: "") + "What do you like most?"
        }
    }

    /** {"corrected", "explanation_zh"} after a few common rules of English grammar. */
    private fun grammar(sentence: String): String {
        val rules = listOf(
            Regex("\\b(he|she|it) don't\\b", RegexOption.IGNORE_CASE) to { m: MatchResult -> "${m.groupValues[1]} doesn't" },
            Regex("\\b(I) (is|are)\\b") to { m: MatchResult -> "${m.groupValues[1]} am" },
            Regex("\\b(you|we|they) is\\b", RegexOption.IGNORE_CASE) to { m: MatchResult -> "${m.groupValues[1]} are" },
            Regex("\\b(he|she|it) (have|go|like)\\b", RegexOption.IGNORE_CASE) to { m: MatchResult ->
                "${m.groupValues[1]} ${mapOf("have" to "has", "go" to "goes", "like" to "likes")[m.groupValues[2].lowercase()]}"
            },
            Regex("\\b([Aa]) ([aeiouAEIOU]\\w*)") to { m: MatchResult -> "${m.groupValues[1]}n ${m.groupValues[2]}" }
        )
        val notes = mutableListOf<String>()
        val corrected = rules.fold(sentence) { text, (regex, fix) ->
            regex.replace(text) { m -> fix(m).also { notes += "「${m.value}」應改為「$it」" } }
        }
        val explanation = if (notes.isEmpty()) "文法正確。" else notes.joinToString("；") + "。"
        return buildJsonObject { put("corrected", corrected); put("explanation_zh", explanation) }.toString()
    }

    /** {"translation"} word by word from a small dictionary; unknown words stay as they are. */
    private fun translate(text: String): String {
        val tokens = Regex("[A-Za-z']+|[.,!?]").findAll(text).map { it.value }.toList()
        val translation = if (tokens.isEmpty()) text else tokens.joinToString("") { token ->
            DICTIONARY[token.lowercase()] ?: DICTIONARY[token.lowercase().removeSuffix("s")] ?: " $token "
        }.trim().replace(Regex("\\s+"), " ")
        return buildJsonObject { put("translation", translation) }.toString()
    }

    private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun error(message: String) = buildJsonObject {
        put("error", buildJsonObject { put("message", message) })
    }.toString()

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val DICTIONARY = mapOf(
            "i" to "我", "you" to "你", "we" to "我們", "they" to "他們", "he" to "他", "she" to "她", "it" to "它",
            "like" to "喜歡", "love" to "愛", "am" to "是", "is" to "是", "are" to "是", "have" to "有", "has" to "有",
            "what" to "什麼", "do" to "做", "can" to "能", "let's" to "讓我們", "talk" to "聊", "about" to "關於",
            "hello" to "你好", "hi" to "嗨", "said" to "說", "most" to "最", "big" to "大的", "small" to "小的",
            "dinosaur" to "恐龍", "animal" to "動物", "ocean" to "海洋", "space" to "太空", "star" to "星星",
            "world" to "世界", "food" to "食物", "apple" to "蘋果", "red" to "紅色的", "the" to "", "a" to "一個",
            "an" to "一個", "and" to "和", "my" to "我的", "your" to "你的", "very" to "非常", "fun" to "有趣",
            "." to "。", "," to "，", "!" to "！", "?" to "？"
        )
    }
}
