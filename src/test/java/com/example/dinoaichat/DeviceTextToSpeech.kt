package com.example.dinoaichat

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The device's TTS engine: like a real one it reports SUCCESS to the init listener after the
 * constructor returns, unless it was shut down before then. Every engine made in a test is kept, so a test can read what was spoken.
 */
@Implements(TextToSpeech::class)
class DeviceTextToSpeech : ShadowTextToSpeech() {
    @Implementation
    override fun initTts(): Int {
        instances += this
        Handler(Looper.getMainLooper()).post { if (!isShutdown) onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    companion object {
        val instances = mutableListOf<DeviceTextToSpeech>()
        fun spoken(): List<String> = instances.flatMap { it.spokenTextList }
    }
}
