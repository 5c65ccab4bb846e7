/*
 * Points DeepSeekService at a local HttpServer through the "dinoaichat.deepseek.url" system
 * property. The server answers each request with the next scripted status and body and records
 * each request body. Each test walks one call through HTTP errors, bad or empty JSON, a good
 * answer, and finally a stopped server. sendMessage, translateText and correctGrammar each give
 * their own fallback on failure. The last test checks the grammar call and two connectivity
 * helpers against ChatApiStandIn. @After stops the server and clears the property.
 */
package com.example.dinoaichat.service

import com.example.dinoaichat.stubs.ChatApiStandIn
import com.example.dinoaichat.utils.DirectApiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepSeekServiceTest {
    /**
     * The handler runs on the server's thread, so the bodies go in a thread-safe list.
     */
    private val bodies = CopyOnWriteArrayList<String>()
    /**
     * Each request consumes one entry, so a script needs one reply for every request it will meet.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()

    /** Answers each request with the next scripted status and body, and keeps the request bodies. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            val (status, body) = replies.removeFirst()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        start()
    }

    private fun useScriptedServer(vararg script: Pair<Int, String>) {
        replies.addAll(script)
        // The service is built before this is set and still reaches the server, so the URL is read
        // on each call, not at construction.
        System.setProperty("dinoaichat.deepseek.url", "http://127.0.0.1:${server.address.port}/")
    }

    private fun content(text: String) =
        """{"choices":[{"index":0,"message":{"role":"assistant","content":${kotlinx.serialization.json.JsonPrimitive(text)}}}]}"""

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("dinoaichat.deepseek.url")
    }

    @Test
    fun sendMessageFailuresGiveTheNetworkMessageAndLeaveTheHistory() = runBlocking {
        val service = DeepSeekService()
        useScriptedServer(500 to "down", 200 to "not json", 200 to """{"choices":[]}""", 200 to content("Hi!"))
        val offline = "網路連線似乎有問題，請重新試試"
        assertEquals(offline, service.sendMessage("one"))
        assertEquals(offline, service.sendMessage("two"))
        assertEquals(offline, service.sendMessage("three"))
        // A 500, a body that is not JSON, and an empty choices list each give the network message;
        // only the fourth call succeeds.
        assertEquals("Hi!", service.sendMessage("four"))
        // The fourth request carries "four" but none of the failed turns, so failures are not kept
        // in the history; the quotes match whole JSON string values.
        assertTrue("\"four\"" in bodies.last() && listOf("one", "two", "three").none { "\"$it\"" in bodies.last() })

        server.stop(0)
        // A refused connection also gives the network message.
        assertEquals(offline, service.sendMessage("five"))
    }

    @Test
    fun translateTextFallsBackOnItsErrorPaths() = runBlocking {
        val service = DeepSeekService()
        assertEquals("此內容不適合翻譯", service.translateText("Taiwan is an island"))
        // Text about Taiwan gets the refusal with no request at all; the URL is not even set yet.
        assertTrue(bodies.isEmpty())

        useScriptedServer(
            404 to "", 200 to """{"choices":[]}""", 200 to content(" 你好 "), 200 to content("""{"other":"x"}""")
        )
        assertNull(service.translateText("hello"))
        assertNull(service.translateText("hello"))
        assertEquals("你好", service.translateText("hello"))
        // A 404 and an empty choices list give null, content is trimmed, and JSON-looking content
        // comes back unparsed.
        assertEquals("""{"other":"x"}""", service.translateText("hello"))
        server.stop(0)
        // Unlike HTTP errors, a refused connection gives the network message, not null.
        assertEquals("網路連線似乎有問題，請重新試試", service.translateText("hello"))
    }

    @Test
    fun correctGrammarFallsBackOnItsErrorPaths() = runBlocking {
        val service = DeepSeekService()
        useScriptedServer(401 to "", 200 to "{", 200 to """{"choices":[]}""", 200 to content("He goes home"))
        assertNull(service.correctGrammar("he go home"))
        assertNull(service.correctGrammar("he go home"))
        assertNull(service.correctGrammar("he go home"))
        // A 401, truncated JSON and an empty choices list all give null; plain text becomes the
        // correction with an empty explanation.
        assertEquals(DeepSeekService.GrammarResult("He goes home", ""), service.correctGrammar("he go home"))
        server.stop(0)
        // A refused connection gives null here, unlike sendMessage.
        assertNull(service.correctGrammar("he go home"))
    }

    @Test
    fun grammarAndTheApiChecksAnswerFromTheChatApi() = runBlocking {
        // use closes the chat API when the block ends.
        ChatApiStandIn().use { chatApi ->
            System.setProperty("dinoaichat.deepseek.url", chatApi.url)
            assertEquals(
                DeepSeekService.GrammarResult("he goes to school", "「he go」應改為「he goes」。"),
                DeepSeekService().correctGrammar("he go to school")
            )
            assertEquals("成功！狀態: 200 OK", SimpleDeepSeekTest.testSimpleRequest())
            val direct = DirectApiTest.testDirectApiCall()
            assertTrue(direct, direct.startsWith("HTTP 200: ") && "You said: Hello" in direct)
            // drop(1) skips the grammar request; each of the two checks then sends "Hello" as its
            // last message.
            assertEquals(listOf("Hello", "Hello"), chatApi.requests.drop(1).map { it.last().content })
        }
    }
}
