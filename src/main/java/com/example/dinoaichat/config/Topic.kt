package com.example.dinoaichat.config

/**
 * 主題資料類別
 * 
 * @property name 主題名稱
 * @property category 主題分類
 */
data class Topic(
    val name: String,
    val category: String
)
