/*
 * Tests the translation switch and its cache, the order of sends during translation, tap-to-speak
 * on bubbles, and voice input through RecognizerIntent when no recognition service exists.
 * Translation work is counted through the chat API's recorded requests, and speech through the
 * DeviceTextToSpeech instances.
 */
package com.example.dinoaichat

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class TranslationAndSpeechTest : AppHarness() {
    /**
     * Counts requests in which any message mentions 翻譯, meaning translation requests.
     */
    private fun translationRequests() = chatApi.requests.count { request -> request.any { "翻譯" in it.content } }

    @Test
    fun translationSwitchTranslatesCachesAndClears() {
        startChat("English")
        compose.onNodeWithText("輸入訊息").performTextInput("I like red apples")
        click("送出")
        awaitMessages(3)

        click("翻譯")
        waitFor { viewModel.messages.value.all { it.translation != null } }
        assertEquals("我喜歡紅色的蘋果", viewModel.messages.value[1].translation)
        // One request for each of the three messages.
        assertEquals(3, translationRequests())

        click("翻譯")
        idle()
        // Switching off clears every translation.
        assertTrue(viewModel.messages.value.all { it.translation == null })
        click("翻譯")
        waitFor { viewModel.messages.value.all { it.translation != null } }
        // Switching on again sends no new request, so translations are reused from the first
        // round.
        assertEquals(3, translationRequests())

        compose.onNodeWithText("輸入訊息").performTextReplacement("I love Taiwan")
        click("送出")
        waitFor { viewModel.messages.value.size == 5 && viewModel.messages.value.all { it.translation != null } }
        assertEquals(listOf("此內容不適合翻譯", "此內容不適合翻譯"), viewModel.messages.value.drop(3).map { it.translation })
        // Both the message and the reply about Taiwan get the fixed refusal without any request,
        // which keeps the count at 3.
        assertEquals(3, translationRequests())
    }

    @Test
    fun messagesSentWhileOlderOnesTranslateStayInTheChat() {
        startChat("English")
        // Two quick taps in one turn of the main thread: the greeting's translation is still on its way.
        val vm = viewModel
        vm.toggleTranslation()
        vm.sendMessage("I like red apples")
        // The user message and its reply must still be there once the greeting's late translation
        // lands, and all three end up translated.
        waitFor { vm.messages.value.size == 3 && vm.messages.value.all { it.translation != null } }
        assertEquals("我喜歡紅色的蘋果", vm.messages.value[1].translation)
    }

    @Test
    fun tappingABubbleReadsItsTextOrTranslation() {
        val greeting = startChat("English")
        click("翻譯")
        waitFor { viewModel.messages.value.single().translation != null }
        val translation = viewModel.messages.value.single().translation!!

        click(greeting)
        // The English engine has spoken the greeting twice: once at the start and once for the
        // tap.
        waitFor { DeviceTextToSpeech.instances.first().spokenTextList == listOf(greeting, greeting) }
        click("📝 $translation")
        // A translated bubble is read by the last engine, not the one that reads the English text.
        waitFor { DeviceTextToSpeech.instances.last().lastSpokenText == translation }
    }

    @Test
    fun recognizerIntentResultsComeBackThroughTheActivity() {
        // With no recognition service, the microphone falls back to an activity for result.
        startChat("English", recognitionService = false)
        fun pressMicrophone(): Intent? {
            click("🎤 按我說話")
            var started: Intent? = null
            // Pops the next activity started for a result; it is null if the tap started none.
            scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult?.intent }
            return started
        }
        val request = pressMicrophone()!!
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        assertEquals("en-US", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // A cancelled result adds no message.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_CANCELED, null) }
        idle()
        assertEquals(1, viewModel.messages.value.size)

        val result = Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("tell me about frogs"))
            .putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, floatArrayOf(0.85f))
        val again = pressMicrophone()!!
        scenario.onActivity { shadowOf(it).receiveResult(again, Activity.RESULT_OK, result) }
        val reply = awaitMessages(3)
        assertTrue(reply.startsWith("You said: tell me about frogs"))
        // The confidence from EXTRA_CONFIDENCE_SCORES is kept on the user message.
        assertEquals(0.85f, viewModel.messages.value[1].confidence)
        waitFor { DeviceTextToSpeech.instances.first().spokenTextList.lastOrNull() == reply }

        // With neither a recognition service nor a voice-input activity, the microphone starts nothing.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.google.android.googlequicksearchbox")
        // The press is made after speaking ends, so its refusal cannot be put down to the reply
        // still being spoken.
        waitFor { !viewModel.isAiSpeaking.value }
        assertNull(pressMicrophone())
        idle()
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // No recognizer and no new message: the tap did nothing.
        assertEquals(3, viewModel.messages.value.size)
    }
}
