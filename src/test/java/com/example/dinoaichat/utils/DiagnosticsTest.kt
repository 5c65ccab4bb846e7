/*
 * Robolectric tests that set up device state through shadows and check what the voice diagnostics
 * and services report before and after that state changes. The state covers the microphone
 * feature, installed packages, the RECORD_AUDIO grant and a recognition service from
 * installRecognitionService. TextToSpeech is replaced by the DeviceTextToSpeech shadow named in
 * @Config, and its instances let a test read what was spoken. Suspending calls go through onMain,
 * which drives the main looper until they finish.
 */
package com.example.dinoaichat.utils

import android.Manifest
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.dinoaichat.DeviceTextToSpeech
import com.example.dinoaichat.installRecognitionService
import com.example.dinoaichat.service.ChinaVoiceService
import com.example.dinoaichat.service.RecognizerIntentVoiceService
import com.example.dinoaichat.service.WorkingVoiceService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTextToSpeech::class])
class DiagnosticsTest {
    /**
     * Robolectric gives each test a new application, so permissions and packages set by one test
     * do not carry into the next.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs a suspending call on the main thread, where the TTS engine reports back. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Under Robolectric the main dispatcher posts to the main looper, which runs queued work
        // only when it is idled, so the block advances only inside the loop below.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        // 20_000_000_000 ns is 20 s; past it, check throws IllegalStateException with the message
        // instead of looping forever.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!result.isCompleted) {
            check(System.nanoTime() < deadline) { "no result in 20 s" }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The deferred is already complete here, so runBlocking returns its value at once, or
        // rethrows what the block threw.
        return runBlocking { result.await() }
    }

    private fun install(vararg packages: String) = packages.forEach { name ->
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    /**
     * Each expected line is checked as a substring, and the line itself is the failure message, so
     * a failure names the missing line.
     */
    private fun assertLines(report: String, vararg lines: String) = lines.forEach { assertTrue(it, it in report) }

    @Test
    fun fullDiagnosticFailsWithGuidanceUntilTheDeviceHasEverything() {
        // The first run has the microphone and the three packages but neither the RECORD_AUDIO
        // grant nor a recognition service, so the report is expected to fail and to carry both
        // guidance sections.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        install("com.google.android.googlequicksearchbox", "com.google.android.tts", "com.google.android.gms")
        val failed = onMain { VoiceDiagnostic(app).runFullDiagnostic() }
        assertFalse(failed.passed)
        assertLines(
            failed.info.joinToString("\n"),
            "錄音權限: ❌ 未授予", "🔐 權限問題解決:", "語音識別可用性: ❌ 不可用", "🎤 語音識別（STT）問題解決:",
            "❌ 沒有找到語音識別服務"
        )

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installRecognitionService(app)
        val passed = onMain { VoiceDiagnostic(app).runFullDiagnostic() }
        assertTrue(passed.info.joinToString("\n"), passed.passed)
        // Once everything is present, no line containing the 問題解決 guidance heading may appear.
        assertTrue(passed.info.none { "問題解決" in it })
    }

    @Test
    fun reportsShowThePermissionTheRecognizerAndItsState() {
        // US English is marked available before the service is built, and the looper idle lets
        // queued callbacks run, so the report can show TTS Ready: true.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val voice = WorkingVoiceService(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertLines(PermissionChecker.checkAllPermissions(app), "RECORD_AUDIO權限: false", "語音識別可用: false")
        assertLines(voice.diagnose(), "Record Audio Permission: false", "Recognition Available: false", "TTS Ready: true")
        assertLines(RecognizerIntentVoiceService(app).getDiagnosticInfo(), "Recognition Available: false", "Available Speech Services: 0")

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installRecognitionService(app)
        assertLines(
            PermissionChecker.checkAllPermissions(app),
            "RECORD_AUDIO權限: true", "語音識別可用: true", "可以創建SpeechRecognizer: true"
        )
        assertLines(
            RecognizerIntentVoiceService(app).getDiagnosticInfo(),
            "Recognition Available: true", "Available Speech Services: 1", "- com.google.android.googlequicksearchbox"
        )
        voice.startListening("en-US")
        // The latest shadow recognizer fires onReadyForSpeech by hand; after that, the report is
        // expected to show the service listening.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(Bundle())
        assertLines(voice.diagnose(), "Record Audio Permission: true", "SpeechRecognizer: true", "Is Listening: true")
    }

    @Test
    fun chinaVoiceServiceListsEnginesAndQueuesSpeech() {
        val china = ChinaVoiceService(app)
        assertTrue(onMain { china.initializeTTS() })
        assertEquals(listOf("系統內建TTS"), china.getAvailableTTSEngines())
        assertFalse(china.isSTTAvailable())

        // After this one package is installed, the test expects it to be listed after the built-in
        // engine and expects STT to become available.
        install("com.iflytek.speechcloud")
        assertEquals(listOf("系統內建TTS", "com.iflytek.speechcloud"), china.getAvailableTTSEngines())
        assertTrue(china.isSTTAvailable())
        assertTrue(china.isTTSAvailable())
        assertTrue(china.speak("你好"))
        // The spoken text is expected on the most recently created DeviceTextToSpeech instance.
        assertEquals("你好", DeviceTextToSpeech.instances.last().lastSpokenText)
    }
}
