/*
 * Records one English conversation lesson and turns its stored data into display strings for
 * duration, average recognition score and grammar accuracy, each recomputed on every call.
 */
package com.example.dinoaichat.data

import java.util.UUID

/**
 * 對話會話數據類 - 整個英語對話課程的完整記錄
 */
data class ConversationSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long? = null,
    val userSpeechRecords: List<UserSpeechRecord> = emptyList(),
    val conversationMessages: List<ConversationMessage> = emptyList(),  // 所有對話訊息
    val totalMessages: Int = 0,
    val averageConfidence: Float = 0f
) {
    /**
     * 計算對話總時長
     */
    fun getSessionDuration(): String {
        // Until endTime is set the duration runs to now; 125500 ms gives 2分5秒, with leftover
        // milliseconds dropped.
        val duration = (endTime ?: System.currentTimeMillis()) - startTime
        val minutes = duration / 60000
        val seconds = (duration % 60000) / 1000
        return "${minutes}分${seconds}秒"
    }
    
    /**
     * 獲取整體評分
     */
    fun getOverallScore(): String {
        if (userSpeechRecords.isEmpty()) return "無評分"
        
        // Scores are truncated means: confidences 0.5 and 0.75 give 62分.
        val average = userSpeechRecords.map { it.confidence * 100 }.average().toInt()
        return "${average}分"
    }
    
    /**
     * 獲取文法正確率
     */
    fun getGrammarCorrectRate(): String {
        if (userSpeechRecords.isEmpty()) return "無文法記錄"
        
        val correctCount = userSpeechRecords.count { it.grammarCorrect }
        // Three correct out of four gives 75% (3/4).
        val rate = (correctCount.toFloat() / userSpeechRecords.size * 100).toInt()
        return "${rate}% (${correctCount}/${userSpeechRecords.size})"
    }
}
