/*
 * STAND-IN, not the real service: a plain local replacement for the account (sign-in) server, for
 * tests and the README's start on this machine. It holds no account until a test's own call to
 * addAccount adds one; nothing else adds accounts.
 */
package com.example.dinoaichat.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AccountServerStandIn : AutoCloseable {
    private class Account(val password: String, val startDate: LocalDate, val endDate: LocalDate)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** Every logout request, as account and token. */
    val logouts = CopyOnWriteArrayList<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/login") { exchange -> answer(exchange) { login(it) } }
        server.createContext("/logout") { exchange -> answer(exchange) { logout(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun addAccount(acc: String, password: String, startDate: LocalDate, endDate: LocalDate) {
        accounts[acc] = Account(password, startDate, endDate)
    }

    fun isSignedIn(token: String) = tokens.containsKey(token)

    private fun login(request: JsonObject): JsonObject {
        val acc = request.text("acc")
        val time = request.text("time")
        val secret = request.text("secret")
        if (acc == null || time == null || secret == null) return reply("401", "參數資料錯誤")
        val account = accounts[acc] ?: return reply("411", "帳號錯誤")
        val expected = MessageDigest.getInstance("SHA-256").digest((account.password + time).toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (secret != expected) return reply("412", "密碼錯誤")
        if (LocalDate.now().isAfter(account.endDate)) return reply("414", "帳號已到期")
        val token = UUID.randomUUID().toString()
        tokens[token] = acc
        return buildJsonObject {
            put("code", "100")
            put("msg", "登入成功")
            put("data", buildJsonObject {
                put("remark", "")
                put("uname", acc)
                put("endDate", account.endDate.toString())
                put("startDate", account.startDate.toString())
                put("token", token)
            })
        }
    }

    private fun logout(request: JsonObject): JsonObject {
        val acc = request.text("acc")
        val token = request.text("token")
        if (acc == null || token == null) return reply("401", "參數資料錯誤")
        logouts += acc to token
        return if (tokens.remove(token, acc)) reply("100", "登出成功") else reply("411", "帳號錯誤")
    }

    /** A field counts as missing when it is absent or blank. */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }

    private fun reply(code: String, msg: String) = buildJsonObject { put("code", code); put("msg", msg) }

    private fun answer(exchange: HttpExchange, handler: (JsonObject) -> JsonObject) {
        try {
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val bytes = handler(request).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }
}
