package com.example.dinoaichat.config

/**
 * ===============================================================================
 * 對話主題配置
 * ===============================================================================
 *
 * ℹ️ 提示：
 * - 每個主題都包含名稱和分類兩個屬性
 *
 * 分類：
 * - 趣味生活
 * - 知識學習
 * - 其他
 */
object BotTopics {

    /**
     * 所有可用的主題列表
     *
     * 按分類組織，總計 15 個主題
     * 每個主題都有中文名稱和分類標籤
     */
    val allTopics = listOf(
        // ===== 趣味生活 Topics (6 topics) =====
        Topic("動物世界", "趣味生活"),             // Animals
        Topic("美食故事", "趣味生活"),             // Food Stories
        Topic("運動小百科", "趣味生活"),           // Sports Knowledge
        Topic("世界旅遊", "趣味生活"),             // Travel the World
        Topic("科技發明", "趣味生活"),             // Technological Inventions
        Topic("健康與營養", "趣味生活"),           // Health & Nutrition

        // ===== 知識學習 Topics (8 topics) =====
        Topic("自然科學", "知識學習"),             // Natural Science
        Topic("天文宇宙", "知識學習"),             // Astronomy
        Topic("海洋生物", "知識學習"),             // Ocean Life
        Topic("恐龍世界", "知識學習"),             // Dinosaur World
        Topic("社會科學", "知識學習"),             // Social Science
        Topic("世界歷史", "知識學習"),             // World History
        Topic("神話故事", "知識學習"),             // Mythology Stories
        Topic("藝術與音樂", "知識學習"),           // Art & Music

        // ===== 其他 Topics =====
        Topic("隨便聊聊", "其他"),                 // Chat Freely
    )
}
