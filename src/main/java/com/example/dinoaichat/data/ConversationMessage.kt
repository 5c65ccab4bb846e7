package com.example.dinoaichat.data

/**
 * 對話記錄數據類 - 記錄所有對話內容（龍貓和客人的所有對話）
 */
data class ConversationMessage(
    val text: String,
    val isUser: Boolean,  // true=客人, false=龍貓
    val timestamp: Long = System.currentTimeMillis(),
    
    // 以下為可選的語音與文法分析資訊
    val confidence: Float? = null,           // 語音辨識信心度
    val translation: String? = null,        // 翻譯結果
    val grammarCorrect: Boolean? = null,    // 文法是否正確
    val correctedText: String? = null,      // 修正後的文字
    val grammarExplanation: String? = null  // 文法說明
)
