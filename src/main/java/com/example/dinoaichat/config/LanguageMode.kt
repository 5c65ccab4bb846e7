package com.example.dinoaichat.config

/**
 * ===============================================================================
 * 語言模式設定 - Language mode for bilingual support
 * ===============================================================================
 *
 * 支持中文、英文語言切換
 *
 * @property displayName 顯示名稱
 * @property code 語言名稱
 * @property sttCode 語音識別語言代碼
 */
enum class LanguageMode(
    val displayName: String,
    val code: String,
    val sttCode: String
) {
    /** 正體中文模式 */
    TRADITIONAL_CHINESE("中文", "Traditional Chinese", "zh-TW"),

    /** 英文模式 */
    ENGLISH("English", "English", "en-US")
}
