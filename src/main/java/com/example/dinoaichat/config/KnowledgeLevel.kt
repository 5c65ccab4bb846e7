package com.example.dinoaichat.config

/**
 * ===============================================================================
 * 知識程度設定 - Knowledge Level Configuration
 * ===============================================================================
 * 
 * 定義教育程度
 */
enum class KnowledgeLevel(val displayName: String) {
    
    /** 幼兒 / Preschool */
    PRESCHOOL("幼兒"),
    
    /** 小學 / Elementary School */
    ELEMENTARY_SCHOOL("小學"),
    
    /** 國中 / Junior High School */
    JUNIOR_HIGH("國中"),
    
    /** 高中 / High School */
    HIGH_SCHOOL("高中"),
    
    /** 大學 / University */
    UNIVERSITY("大學")
}
