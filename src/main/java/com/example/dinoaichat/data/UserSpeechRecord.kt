/*
 * Stores a text with its confidence and grammar result, turning confidence into a 0–100 score and
 * label.
 */
package com.example.dinoaichat.data

data class UserSpeechRecord(
    val originalText: String,
    val confidence: Float,
    val grammarCorrect: Boolean,
    val correctedText: String? = null,
    val grammarExplanation: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun getScoreText(): String {
        // Clamping bounds any confidence to 0–100; toInt truncates, so 0.876 gives 87.
        val score = (confidence * 100).coerceIn(0f, 100f).toInt()
        return "${score}分"
    }
    fun getRatingText(): String {
        val score = (confidence * 100).coerceIn(0f, 100f)
        // Comparisons are strict: a score of exactly 90 gets the second label.
        return when {
            score > 90f -> "非常清晰"
            score > 80f -> "良好"
            score > 60f -> "尚可"
            else -> "需要改進"
        }
    }
}
