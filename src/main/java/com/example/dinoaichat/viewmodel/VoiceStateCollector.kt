package com.example.dinoaichat.viewmodel

import com.example.dinoaichat.service.SpeechState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 管理語音辨識狀態的 Flow 收集器。
 * 收集語音服務的狀態更新並更新 UI 狀態。
 */
internal class VoiceStateCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SpeechState> {

    override suspend fun emit(value: SpeechState) {
        // VoiceResultCollector reads this value to decide whether errors reach the chat.
        viewModel._speechState.value = value
    }
}
