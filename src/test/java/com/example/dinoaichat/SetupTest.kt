/*
 * Checks the setup screen: the chosen language, level and topic, or a custom topic, must show up
 * in the system prompt of the first chat request. Other tests check that starting waits for the
 * microphone permission and starts only once, and that exit finishes the activity.
 */
package com.example.dinoaichat

import android.Manifest
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SetupTest : AppHarness() {
    private fun systemPrompt(): String {
        waitFor { chatApi.requests.isNotEmpty() }
        // first() throws if the first request has no system message.
        return chatApi.requests.first().first { it.role == "system" }.content
    }

    @Test
    fun chosenLanguageLevelAndTopicReachTheChat() {
        grantMicrophone()
        launch()
        logIn()
        click("English")
        click("高中")
        click("恐龍世界")
        click("開始對話")
        waitForText("🎤 按我說話")
        val prompt = systemPrompt()
        // The prompt must hold the topic in ‘’ quotes, the level as 高中學生 and the English-only
        // wording.
        assertTrue(prompt, "‘恐龍世界’" in prompt && "高中學生" in prompt && "全英文" in prompt)
    }

    @Test
    fun customTopicReplacesTheChipUnlessBlank() {
        grantMicrophone()
        launch()
        logIn()
        click("恐龍世界")
        click("🌟 自選主題")
        compose.onNodeWithText("想聊什麼話題？").performTextInput("   ")
        click("確定")
        // A blank custom topic is ignored and the earlier chip stays selected.
        compose.onNodeWithText("恐龍世界").assertIsSelected()

        click("🌟 自選主題")
        compose.onNodeWithText("想聊什麼話題？").performTextReplacement("火山")
        click("確定")
        compose.onNodeWithText("恐龍世界").assertIsNotSelected()
        // The custom chip is labelled with the pencil emoji, written here as escapes, followed by
        // the topic.
        compose.onNodeWithText("\u270F\uFE0F 火山").assertIsSelected()
        click("開始對話")
        assertTrue("‘火山’" in systemPrompt())
    }

    @Test
    fun startWaitsForTheMicrophonePermissionThenStartsOnce() {
        launch()
        logIn()
        click("開始對話")
        scenario.onActivity {
            assertArrayEquals(
                arrayOf(Manifest.permission.RECORD_AUDIO),
                shadowOf(it).lastRequestedPermission.requestedPermissions
            )
        }
        compose.waitForIdle()
        // Without the permission, the start sends no request and stays on setup.
        assertTrue(chatApi.requests.isEmpty())
        compose.onNodeWithText("開始對話").assertExists()

        grantMicrophone()
        // After the grant the activity is moved to STARTED and then RESUMED, and the test expects
        // the chat to start from that alone.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("🎤 按我說話")
        waitFor { viewModel.messages.value.any { !it.isUser && it.text != "..." } }
        assertEquals(1, chatApi.requests.size)
        // One request and one message show that the earlier tap and the later resume started the
        // chat once, not twice.
        assertEquals(1, viewModel.messages.value.size)
    }

    @Test
    fun exitFinishesTheActivity() {
        launch()
        logIn()
        lateinit var activity: MainActivity
        // The activity is captured before the tap so that its finishing state can be read
        // afterwards.
        scenario.onActivity { activity = it }
        click("完全退出應用")
        assertTrue(activity.isFinishing)
    }
}
