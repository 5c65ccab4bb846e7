/*
 * Drives the chat screen through the AppHarness helpers: the greeting, voice turns, microphone and
 * recognition failures, typed input, and leaving the chat. Each test starts a chat, acts on the UI
 * or on the shadow speech recognizer, and then reads results from three places. These are the view
 * model's messages, the requests recorded by `chatApi`, and the text spoken by the
 * DeviceTextToSpeech engines.
 */
package com.example.dinoaichat

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class ChatTest : AppHarness() {
    /**
     * Both getters depend on the order in which the app creates its TTS engines: the English
     * engine first and the Chinese one last. If that order or the engine count changes, the
     * spoken-text assertions read the wrong engine.
     */
    private val chinaEngine get() = DeviceTextToSpeech.instances.last()
    private val englishEngine get() = DeviceTextToSpeech.instances.first()

    @Test
    fun greetingIsShownAndSpokenInTheChosenLanguage() {
        // The greeting returned by startChat must be on screen and must be the only text the
        // Chinese engine has spoken.
        val chinese = startChat("中文")
        compose.onNodeWithText(chinese).assertExists()
        assertEquals(listOf(chinese), chinaEngine.spokenTextList)

        click("🏠 回首頁")
        click("English")
        click("開始對話")
        val english = awaitMessages(1)
        // Only the prefix is checked, because the rest of the English greeting comes from the chat
        // API's reply.
        assertTrue(english, english.startsWith("You said: "))
        assertEquals(listOf(english), englishEngine.spokenTextList)
    }

    @Test
    fun voiceTurnsGetSpokenRepliesAndKeepTheHistory() {
        startChat("English")
        say("i like dinosaurs", 0.9f)
        // The lowercase transcript is expected back capitalised and ending with a period, so the
        // shown user text is not the raw recognizer result.
        waitForText("I like dinosaurs.")
        // Three messages: the greeting, the user turn and the reply.
        val reply = awaitMessages(3)
        assertEquals("You said: I like dinosaurs. Let's talk about 動物世界. What do you like most?", reply)
        compose.onNodeWithText(reply).assertExists()
        // Speaking can finish after the reply is shown, so the test polls instead of asserting at
        // once.
        waitFor { englishEngine.spokenTextList.lastOrNull() == reply }

        say("Do they eat plants?", 0.8f)
        awaitMessages(5)
        // An English voice turn's grammar check follows its chat request; the history is in the chat request.
        val history = chatApi.requests.last { request -> request.none { "文法老師" in it.content } }.map { it.content }
        // containsAll ignores both the order and the system prompt, so this only proves the first
        // turn and its reply were sent with the second turn.
        assertTrue(history.containsAll(listOf("I like dinosaurs.", reply, "Do they eat plants?")))
    }

    @Test
    fun recognitionErrorsWhileListeningGetAnAnswer() {
        startChat("English")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        click("🎤 按我說話")
        idle()
        // With RECORD_AUDIO denied, the tap creates no recognizer and adds no message, so the
        // greeting is still the only message.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(1, viewModel.messages.value.size)

        grantMicrophone()
        // Each case fails one listening attempt in its own way: the end of speech followed by an
        // empty results bundle, a network error, or an audio error.
        val cases = listOf<(ShadowSpeechRecognizer) -> Unit>(
            { it.triggerOnEndOfSpeech(); idle(); it.triggerOnResults(Bundle()) },
            { it.triggerOnError(SpeechRecognizer.ERROR_NETWORK) },
            { it.triggerOnError(SpeechRecognizer.ERROR_AUDIO) }
        )
        for (fail in cases) {
            click("🎤 按我說話")
            // onReadyForSpeech is raised first so that every failure arrives while the app is
            // listening.
            recognizer().triggerOnReadyForSpeech(Bundle())
            idle()
            fail(recognizer())
            idle()
        }
        assertEquals(
            listOf(
                "I didn't hear anything. Please try speaking again.",
                "I'm having connection issues. Please check your internet and try again.",
                "I didn't catch that. Could you please try again?"
            ),
            viewModel.messages.value.drop(1).map { it.text }
        )
    }

    @Test
    fun typedMessagesGetRepliesUnlessBlankOrOffline() {
        startChat("English")
        compose.onNodeWithText("輸入訊息").performTextInput("hello dino")
        click("送出")
        // Typed text is passed on as typed, without the capital letter and period that voice turns
        // get.
        assertEquals("You said: hello dino Let's talk about 動物世界. What do you like most?", awaitMessages(3))

        compose.onNodeWithText("輸入訊息").performTextInput("   ")
        click("送出")
        idle()
        assertEquals(3, viewModel.messages.value.size)
        // Two requests mean the greeting and "hello dino"; the blank send added neither a message
        // nor a request, and the typed English turn sent no grammar check.
        assertEquals(2, chatApi.requests.size)

        // Once the chat API is closed, the next turn's reply is the network message, yet it still
        // counts as the fifth message.
        chatApi.close()
        // The blank text was never sent and may still be in the field, so it is replaced instead
        // of appended to.
        compose.onNodeWithText("輸入訊息").performTextReplacement("are you there")
        click("送出")
        assertEquals("網路連線似乎有問題，請重新試試", awaitMessages(5))
    }

    @Test
    fun homeClearsTheChatAndFinishOpensTheReport() {
        startChat()
        click("🏠 回首頁")
        waitForText("開始對話")
        assertTrue(viewModel.messages.value.isEmpty())
        // Going home clears both the message list and the session.
        assertNull(viewModel.currentSession.value)

        click("開始對話")
        awaitMessages(1)
        click("結束對話")
        waitForText("📊 對話報告")
    }
}
