package com.example.dinoaichat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** The README's start: MainActivity under Robolectric, pointed at the stand-ins. */
class StartTest : AppHarness() {
    @Test
    fun startShowsTheLoginScreen() {
        launch()
        compose.onNodeWithText("帳號").assertIsDisplayed()
        compose.onNodeWithText("密碼").assertIsDisplayed()
        compose.onNodeWithText("登入").assertIsDisplayed()
    }
}
