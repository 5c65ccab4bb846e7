/*
 * Rewrites speech-recognition text using English word heuristics and holds no state between calls.
 * improvePunctuation trims the text and sets its end mark aside. It then passes the text to
 * addPunctuation, which splits it on whitespace and lets shouldAddComma place commas. isQuestion
 * picks "?" or "." as the end mark, and capitalizeFirst uppercases the first character.
 * cleanSpeechResult is a separate pass that only normalizes spacing; improvePunctuation does not
 * call it.
 */
package com.example.dinoaichat.utils

import java.util.Locale

/**
 * 文字處理工具類
 * 用於改善語音轉文字的品質，添加標點符號和格式化
 */
object TextProcessor {
    
    /**
     * 改善語音識別結果的標點符號
     */
    fun improvePunctuation(text: String): String {
        // Blank input comes back unchanged and untrimmed. One trailing ".", "?" or "!" is dropped so
        // the end mark added later is not doubled: "hello there." becomes "Hello there.", and a
        // trailing "?" or "!" takes the added mark's place: "wow!" becomes "Wow!"
        if (text.isBlank()) return text
        
        // 清理首尾空白
        var processed = text.trim()
        
        // 移除句尾的句點，簡化處理；原有的問號或驚嘆號保留下來
        val endMark = processed.last().takeIf { it == '?' || it == '!' }
        processed = if (endMark != null) processed.dropLast(1) else processed.removeSuffix(".")
        
        // 添加基本標點符號
        processed = addPunctuation(processed)
        if (endMark != null) processed = processed.dropLast(1) + endMark
        
        // 首字母大寫
        processed = capitalizeFirst(processed)
        
        return processed
    }
    
    /**
     * 添加標點符號
     */
    private fun addPunctuation(text: String): String {
        // 分割成單字
        val words = text.split("\\s+".toRegex())
        if (words.isEmpty()) return text
        
        val result = StringBuilder()
        
        // Words are rejoined with single spaces. A comma is attached to the word before the word
        // that triggers it, unless that word already ends with one.
        for (i in words.indices) {
            val word = words[i]
            result.append(word)
            
            // 檢查是否應該添加逗號
            if (!word.endsWith(",") && shouldAddComma(word, words, i)) {
                result.append(",")
            }
            
            // 添加空格，除非是最後一個單字
            if (i < words.size - 1) {
                result.append(" ")
            }
        }
        
        // 在句尾添加適當的標點符號
        if (isQuestion(words)) {
            result.append("?")
        } else {
            result.append(".")
        }
        
        return result.toString()
    }
    
    /**
     * 判斷是否應該在此單字後添加逗號
     */
    private fun shouldAddComma(currentWord: String, allWords: List<String>, currentIndex: Int): Boolean {
        // 如果是最後一個單字，不添加逗號
        if (currentIndex >= allWords.size - 1) return false
        
        // Both words are lowercased, so "And" matches "and", but a word with punctuation attached,
        // such as "and,", matches none of the sets.
        val nextWord = allWords[currentIndex + 1].lowercase()
        val lowerCurrent = currentWord.lowercase()
        
        // 連接詞前添加逗號
        val conjunctions = setOf("and", "but", "or", "so", "yet", "for", "nor")
        if (nextWord in conjunctions && currentIndex > 0) {
            return true
        }
        
        // 從屬連詞前添加逗號
        val subordinators = setOf(
            "however", "therefore", "moreover", "furthermore", "meanwhile",
            "nevertheless", "then", "next", "after", "before", "while",
            "when", "because", "since", "although", "though", "unless",
            "until", "whereas", "if"
        )
        if (nextWord in subordinators && currentIndex > 0) {
            return true
        }
        
        // 長句子中適當分割
        if (allWords.size > 8) {
            // With 10 words, middle is 5, so indices 4, 5 and 6 each get a comma unless they or
            // the following word is a stop word; one sentence can therefore gain up to three
            // commas here.
            val middle = allWords.size / 2
            if (currentIndex == middle - 1 || currentIndex == middle || currentIndex == middle + 1) {
                val stopWords = setOf(
                    "the", "a", "an", "is", "are", "was", "were",
                    "will", "would", "could", "should"
                )
                if (lowerCurrent !in stopWords && nextWord !in stopWords) {
                    return true
                }
            }
        }
        
        // 列舉項目處理：下一個是 "and" 且前一個不是逗號
        if (currentIndex > 0 && currentIndex < allWords.size - 2) {
            val prevWord = allWords[currentIndex - 1].lowercase()
            if (nextWord == "and" && prevWord != "," && !prevWord.endsWith(",")) {
                return true
            }
        }
        
        return false
    }
    
    /**
     * 判斷是否為疑問句
     */
    private fun isQuestion(words: List<String>): Boolean {
        if (words.isEmpty()) return false
        
        // Only the first word decides: "what time is it" ends with "?", but "tell me what time it
        // is" ends with ".".
        val firstWord = words[0].lowercase()
        val questionWords = setOf(
            "what", "when", "where", "who", "why", "how", "is", "are", 
            "do", "does", "did", "can", "could", "would", "should", "will"
        )
        
        return firstWord in questionWords
    }
    
    /**
     * 首字母大寫
     */
    private fun capitalizeFirst(text: String): String {
        if (text.isEmpty()) return text
        
        val first = text[0]
        // Only a lowercase first character changes, titlecased in the default locale; digits,
        // symbols and capitals pass through unchanged.
        val head = if (first.isLowerCase()) first.titlecase(Locale.getDefault()) else first.toString()
        return head + text.substring(1)
    }
    
    /**
     * 清理和格式化語音辨識結果
     */
    fun cleanSpeechResult(text: String): String {
        // "  hello   world ,ok " becomes "hello world ,ok" after trimming and collapsing, then
        // "hello world,ok" once the space before the comma is removed.
        return text
            .trim()
            .replace("\\s+".toRegex(), " ") // 移除多餘空格
            .replace("\\s+([,.!?])".toRegex(), "$1") // 移除標點前的空格
    }
}
