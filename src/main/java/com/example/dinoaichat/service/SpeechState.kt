/*
 * Three states, and a holder of this type is in exactly one at a time.
 */
package com.example.dinoaichat.service

enum class SpeechState {
    Idle, Listening, Processing
}
