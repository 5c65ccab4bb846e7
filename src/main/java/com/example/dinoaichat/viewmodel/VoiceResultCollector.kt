/*
 * Forwards recognized speech to ChatViewModel.handleUserSpeech and turns recognition errors into
 * assistant chat messages. Errors show only while the view model's _speechState, written by
 * VoiceStateCollector, is Listening or Processing; in any other state they are discarded.
 */
package com.example.dinoaichat.viewmodel

import com.example.dinoaichat.data.UiChatMessage
import com.example.dinoaichat.service.SpeechResult
import com.example.dinoaichat.service.SpeechState
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceResultCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SpeechResult> {

    override suspend fun emit(value: SpeechResult) {
        when (value) {
            is SpeechResult.Success -> {
                // Text and confidence are passed on unchanged.
                viewModel.handleUserSpeech(value.text, value.confidence)
            }
            is SpeechResult.Error -> {
                // 僅在聆聽或處理中時才顯示錯誤訊息
                if (viewModel._speechState.value == SpeechState.Listening ||
                    viewModel._speechState.value == SpeechState.Processing
                ) {
                    // Checks run in order, so a message containing both substrings gets the
                    // no-speech reply, and one matching neither gets the generic retry prompt.
                    val errorMessage = when {
                        value.message.contains("沒有識別到語音") ->
                            "I didn't hear anything. Please try speaking again."
                        value.message.contains("網路") ->
                            "I'm having connection issues. Please check your internet and try again."
                        else ->
                            "I didn't catch that. Could you please try again?"
                    }
                    // isUser = false makes the error appear as an assistant reply, not user input.
                    viewModel.addMessage(UiChatMessage(errorMessage, isUser = false))
                }
            }
        }
    }
}
