/*
 * Holds the shared blue palette as fixed values: a vertical page background gradient, a
 * translucent card gradient, a horizontal start-button gradient, text colors and a list of topic
 * colors.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Internal, so the screens of this module share these brushes and colors.
 */
internal object FriendlyBlueTheme {
    val background: Brush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFFE3F2FD),
            Color(0xFFBBDEFB),
            Color(0xFFE1F5FE)
        )
    )
    val title = Color(0xFF1976D2)
    val subtitle = Color(0xFF1565C0)
    val sectionTitle = Color(0xFF0D47A1)
    /**
     * With alpha at 0.9 and 0.8, cards let the page gradient show through slightly.
     */
    val cardBrush = Brush.linearGradient(
        listOf(Color.White.copy(alpha = 0.9f), Color(0xFFE8F4FD).copy(alpha = 0.8f))
    )
    val accent = Color(0xFF2196F3)
    val textPrimary = Color(0xFF0D47A1)
    val startButton = Brush.horizontalGradient(
        listOf(Color(0xFF42A5F5), Color(0xFF64B5F6))
    )
    /**
     * This list has fifteen entries, so any index used to pick a color must stay below its size.
     */
    val topicColors: List<Color> = listOf(
        Color(0xFF2196F3),
        Color(0xFF3F51B5),
        Color(0xFF009688),
        Color(0xFF4CAF50),
        Color(0xFF8BC34A),
        Color(0xFFCDDC39),
        Color(0xFFFFEB3B),
        Color(0xFFFF9800),
        Color(0xFFFF5722),
        Color(0xFFE91E63),
        Color(0xFF9C27B0),
        Color(0xFF673AB7),
        Color(0xFF03A9F4),
        Color(0xFF00BCD4),
        Color(0xFF607D8B)
    )
}
