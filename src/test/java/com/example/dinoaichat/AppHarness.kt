package com.example.dinoaichat

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.RecognitionService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.dinoaichat.stubs.AccountServerStandIn
import com.example.dinoaichat.stubs.ChatApiStandIn
import com.example.dinoaichat.viewmodel.ChatViewModel
import java.security.Security
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Installs the Google app's speech recognition: its RecognitionService, as
 * SpeechRecognizer.isRecognitionAvailable looks for, unless `service` is false, and its
 * RecognizerIntent activity.
 */
fun installRecognitionService(app: Application, service: Boolean = true) {
    val pm = shadowOf(app.packageManager)
    val google = "com.google.android.googlequicksearchbox"
    if (service) {
        pm.addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = google; name = "Recognizer" } }
        )
        pm.addServiceIfNotPresent(ComponentName(google, "Recognizer"))
    }
    pm.addResolveInfoForIntent(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = google; name = "VoiceSearch" } }
    )
}

/**
 * Runs MainActivity as the app joins it, with both stand-ins of stubs/ up and the settings that point
 * the app at them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTextToSpeech::class], qualifiers = "w1200dp-h2000dp")
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val chatApi = ChatApiStandIn()
    protected val accounts = AccountServerStandIn()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun pointAppAtStandIns() {
        System.setProperty("dinoaichat.deepseek.url", chatApi.url)
        System.setProperty("dinoaichat.login.url", accounts.url)
        DeviceTextToSpeech.instances.clear()
        Security.addProvider(DeviceKeyStore())
        // The factory keeps the first test's Application in a static, which Robolectric does not reset.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    }

    @After
    fun stopStandIns() {
        if (::scenario.isInitialized) scenario.close()
        chatApi.close()
        accounts.close()
        System.clearProperty("dinoaichat.deepseek.url")
        System.clearProperty("dinoaichat.login.url")
        Security.removeProvider("AndroidKeyStore")
    }

    protected fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected val viewModel: ChatViewModel
        get() {
            lateinit var vm: ChatViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
            return vm
        }

    protected fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Runs the main looper, where network replies come back to, a frame at a time until the condition holds. */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "condition not met in 20 s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    protected fun waitForText(text: String) = waitFor {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Adds an account at the account stand-in and logs in with it through the login screen. The test
     * rule runs the composition's coroutines unconfined, so the login may finish on the network thread
     * after the setup screen shows; this waits until it has saved its state.
     */
    protected fun logIn(acc: String = "rex", password: String = "roar123", remember: Boolean = false) {
        accounts.addAccount(acc, password, LocalDate.now().minusDays(1), LocalDate.now().plusYears(1))
        compose.onNodeWithText("帳號").performTextInput(acc)
        compose.onNodeWithText("密碼").performTextInput(password)
        if (remember) {
            click("記住帳號")
            click("記住密碼")
        }
        click("登入")
        waitForText("開始對話")
        waitFor { !viewModel.isLoginLoading.value }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the chat holds `count` messages and no reply is pending; returns the last one. */
    protected fun awaitMessages(count: Int): String {
        waitFor { viewModel.messages.value.let { list -> list.size == count && list.none { it.text == "..." } } }
        return viewModel.messages.value.last().text
    }

    /** Logs in and starts a chat in the given language with the microphone granted; returns the greeting. */
    protected fun startChat(language: String = "中文", recognitionService: Boolean = true): String {
        grantMicrophone()
        installRecognitionService(app, recognitionService)
        launch()
        logIn()
        click(language)
        click("開始對話")
        return awaitMessages(1)
    }

    protected fun recognizer(): ShadowSpeechRecognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** Presses the microphone and lets the recognizer hear the text, as the device's recognizer reports it. */
    protected fun say(text: String, confidence: Float) {
        waitFor { !viewModel.isAiSpeaking.value }
        click("🎤 按我說話")
        recognizer().triggerOnReadyForSpeech(Bundle())
        idle()
        recognizer().triggerOnEndOfSpeech()
        idle()
        recognizer().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(confidence))
        })
        idle()
    }
}
