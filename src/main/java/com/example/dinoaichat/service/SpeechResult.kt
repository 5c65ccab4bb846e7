/*
 * A closed set of outcomes: text with a confidence value, or an error message.
 */
package com.example.dinoaichat.service

sealed class SpeechResult {
    data class Success(val text: String, val confidence: Float) : SpeechResult()
    data class Error(val message: String) : SpeechResult()
}
