/*
 * Defines five ordered difficulty levels with labels, plus a clamped lookup by zero-based
 * position.
 */
package com.example.dinoaichat.config

/**
 * AI聊天難度級別
 * 
 * 共5個等級
 * 
 * @property displayName 顯示名稱
 */
enum class DifficultyLevel(val displayName: String) {
    LEVEL_1("Level 1"),
    LEVEL_2("Level 2"),
    LEVEL_3("Level 3"),
    LEVEL_4("Level 4"),
    LEVEL_5("Level 5");
    
    companion object {
        /**
         * 依 ordinal（0-based）取得難度，超出範圍時限制在有效範圍內
         */
        fun fromOrdinal(ordinal: Int): DifficultyLevel {
            // Example: -2 yields LEVEL_1 and 7 yields LEVEL_5, so it never throws.
            return values()[ordinal.coerceIn(0, values().size - 1)]
        }
    }
}
