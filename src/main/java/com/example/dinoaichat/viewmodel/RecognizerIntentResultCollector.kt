package com.example.dinoaichat.viewmodel

import android.util.Log
import com.example.dinoaichat.service.SpeechResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * 處理 setRecognizerIntentVoiceService 語音識別結果的 Flow 收集器。
 */
internal class RecognizerIntentResultCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SpeechResult> {

    /**
     * Errors are only logged; unlike VoiceResultCollector, nothing is added to the chat.
     */
    override suspend fun emit(value: SpeechResult) {
        when (value) {
            is SpeechResult.Success -> {
                Log.d("ChatViewModel", "RecognizerIntent 識別成功: ${value.text}")
                // Successes are handled the same way as in VoiceResultCollector.
                viewModel.handleUserSpeech(value.text, value.confidence)
            }
            is SpeechResult.Error -> {
                Log.e("ChatViewModel", "RecognizerIntent 識別錯誤: ${value.message}")
            }
        }
    }
}
