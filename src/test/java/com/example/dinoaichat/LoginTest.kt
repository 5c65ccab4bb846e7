/*
 * Checks login against the `accounts` server through AppHarness. The tests read the "login_prefs"
 * preferences directly to see what the app keeps: the token, the login time, the auto-login flag
 * and the remembered fields. They also cover the server's failure reasons, the network fallback
 * and logout.
 */
package com.example.dinoaichat

import android.content.Context
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppHarness() {
    /**
     * The getter fetches the preferences again on each use, so every read sees what the app has
     * written so far.
     */
    private val prefs get() = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

    @Test
    fun loginSavesTokenAndLoginTime() {
        launch()
        logIn()
        val token = prefs.getString("user_token", "")!!
        assertTrue(accounts.isSignedIn(token))
        // 0 is the default for a missing key, so any positive value proves a login time was
        // written.
        assertTrue(prefs.getLong("login_time", 0) > 0)
    }

    @Test
    fun restartLogsInAtOnceForSevenDaysThenShowsRememberedFields() {
        launch()
        logIn(remember = true)
        scenario.close()
        // Preferences survive closing the scenario, so this launch goes straight past login to the
        // setup screen.
        launch()
        compose.onNodeWithText("開始對話").assertExists()

        scenario.close()
        // Eight days back is one day past the seven-day window; commit writes synchronously, so
        // the next launch sees the old time.
        prefs.edit().putLong("login_time", Instant.now().minus(8, ChronoUnit.DAYS).toEpochMilli()).commit()
        launch()
        compose.onNodeWithText("帳號").assertTextContains("rex")
        compose.onNodeWithText("記住帳號").assertIsOn()
        compose.onNodeWithText("記住密碼").assertIsOn()
        // The remembered password comes back for the field, but the preferences file never holds it as text.
        assertEquals("roar123", viewModel.savedPassword.value)
        // toString covers values that are not strings, so no stored value of any type may contain
        // the password.
        assertTrue(prefs.all.values.none { "roar123" in it.toString() })
    }

    @Test
    fun failedLoginsShowTheServersReason() {
        // rex's validity window contains today, while old's ended yesterday, which gives the
        // expired-account case.
        accounts.addAccount("rex", "roar123", LocalDate.now().minusDays(1), LocalDate.now().plusDays(30))
        accounts.addAccount("old", "roar123", LocalDate.now().minusYears(1), LocalDate.now().minusDays(1))
        launch()
        val cases = listOf(
            Triple("rex", "wrong", "密碼錯誤"),
            Triple("nobody", "roar123", "帳號錯誤"),
            Triple("old", "roar123", "帳號已到期"),
            Triple("", "roar123", "參數資料錯誤")
        )
        for ((acc, password, message) in cases) {
            // Replacing the text clears what the previous case typed.
            compose.onNodeWithText("帳號").performTextReplacement(acc)
            compose.onNodeWithText("密碼").performTextReplacement(password)
            click("登入")
            waitForText(message)
        }
        accounts.close()
        compose.onNodeWithText("帳號").performTextReplacement("rex")
        // Editing the account after the last failure already removes that error, before login is
        // pressed again.
        compose.onNodeWithText(cases.last().third).assertDoesNotExist()
        click("登入")
        waitForText("網路連線似乎有問題，請重新試試")
    }

    @Test
    fun logoutReachesTheServerAndShowsLogin() {
        launch()
        logIn(remember = true)
        val token = prefs.getString("user_token", "")!!
        click("登出")
        waitForText("登入")
        // Exactly one logout, sent with the account name and the saved token.
        assertEquals(listOf("rex" to token), accounts.logouts)
        assertFalse(accounts.isSignedIn(token))
        // The default is true, so false proves the flag was written as false.
        assertFalse(prefs.getBoolean("auto_login", true))
    }
}
