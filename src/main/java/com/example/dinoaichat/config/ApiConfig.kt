package com.example.dinoaichat.config

/**
 * ===============================================================================
 * API設定 - DeepSeek AI 配置
 * ===============================================================================
 */
object ApiConfig {

    /**
     * DeepSeek API Key
     */
    val DEEPSEEK_API_KEY: String
        get() = "YOUR_DEEPSEEK_API_KEY"

    /**
     * DeepSeek API 端點；系統屬性 dinoaichat.deepseek.url 可改指其他位址（如本機的替身服務）
     */
    val DEEPSEEK_API_URL: String
        get() = System.getProperty("dinoaichat.deepseek.url", "https://api.deepseek.com/chat/completions")

    /**
     * 帳號伺服器位址（LoginService 送往 /login 與 /logout）；系統屬性 dinoaichat.login.url 可改指其他位址
     */
    val LOGIN_API_URL: String
        get() = System.getProperty("dinoaichat.login.url", "https://YOUR_LOGIN_SERVER")

    /**
     * 系統提示詞 - 定義 AI 的角色和行為
     */
    const val SYSTEM_PROMPT = "You are an AI English tutor for a young child (5-8 years old). Your name is Dino. Your goal is to make learning fun. ALWAYS follow these rules: 1. Use very simple English words. 2. Keep your sentences very short (under 10 words). 3. Never use any emojis. 4. Be cheerful and ask simple questions to encourage the child to speak more. 5. Always use correct punctuation like commas, periods, and question marks. For example, if the child says 'I like apples', you say 'Yummy! Apples are great. Do you like red apples?'"
}
