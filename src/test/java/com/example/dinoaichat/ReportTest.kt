/*
 * Builds a chat from voice and typed turns, ends it, and checks the report screen. The report must
 * show per-utterance scores, an overall score, the grammar rate with corrections, translations,
 * and each message exactly once. Other tests cover the share intent's text, returning to setup
 * with a cleared session, and the report's fallback when there is no session.
 */
package com.example.dinoaichat

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportTest : AppHarness() {
    @Test
    fun reportScoresEachUtteranceAndListsEveryMessageOnce() {
        startChat("English")
        // Three voice turns with confidences 0.95, 0.7 and 0.92; only the third has a grammar
        // error.
        say("i like dinosaurs", 0.95f)
        awaitMessages(3)
        say("they are big", 0.7f)
        awaitMessages(5)
        say("he don't like rain", 0.92f)
        awaitMessages(7)
        compose.onNodeWithText("輸入訊息").performTextInput("bye dino")
        click("送出")
        awaitMessages(9)
        // Speech records can arrive after the messages, hence the wait.
        waitFor { viewModel.currentSession.value!!.userSpeechRecords.size == 3 }
        val correction = "✏️ 修正：He doesn't like rain."
        val explanation = "💡 「He don't」應改為「He doesn't」。"
        compose.onNodeWithText(correction).assertExists()
        compose.onNodeWithText(explanation).assertExists()
        // Two of the three voice turns are marked correct in the chat.
        assertEquals(2, compose.onAllNodesWithText("✅ 文法正確").fetchSemanticsNodes().size)
        val messages = viewModel.messages.value
        click("結束對話")

        waitForText("📊 對話報告")
        compose.onNodeWithText("🗣️ I like dinosaurs.").assertExists()
        compose.onNodeWithText("95分 非常清晰").assertExists()
        // Each score is the confidence times 100 with a label: 0.95 gives 95 (非常清晰) and 0.7 gives
        // 70 (尚可).
        compose.onNodeWithText("70分 尚可").assertExists()
        // 85 matches the mean (95 + 70 + 92) / 3 = 85.67 with the fraction dropped.
        compose.onNodeWithText("⭐ 整體評分：85分").assertExists()
        // 2 of 3 correct is 66.67 percent, shown as 66 with the fraction dropped.
        compose.onNodeWithText("📖 文法正確率：66% (2/3)").assertExists()
        compose.onNodeWithText(correction).assertExists()
        compose.onNodeWithText(explanation).assertExists()
        // The single correction appears once on the report.
        assertEquals(1, compose.onAllNodesWithText("✏️", substring = true).fetchSemanticsNodes().size)
        // The session keeps all nine messages in chat order, typed turns included.
        assertEquals(messages.map { it.text }, viewModel.currentSession.value!!.conversationMessages.map { it.text })
        messages.forEach {
            val line = "${if (it.isUser) "👤" else "🦕"} ${it.text}"
            // The user or dinosaur prefix is part of each line, and a count of one catches any
            // message listed twice.
            assertEquals(line, 1, compose.onAllNodesWithText(line).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun chineseVoiceTurnSendsNoGrammarCheckAndCountsAsCorrect() {
        startChat("中文")
        say("我喜歡恐龍", 0.9f)
        awaitMessages(3)
        waitFor { viewModel.currentSession.value!!.userSpeechRecords.size == 1 }
        click("結束對話")
        waitForText("📖 文法正確率：100% (1/1)")
        // A Chinese turn sends no grammar-teacher request, yet it counts as correct (1/1).
        assertTrue(chatApi.requests.none { request -> request.any { "文法老師" in it.content } })
    }

    @Test
    fun reportShowsTheTranslationOfEachMessage() {
        startChat("English")
        click("翻譯")
        // single() also asserts that the greeting is the only message when translation is switched
        // on.
        waitFor { viewModel.messages.value.single().translation != null }
        say("i like apples", 0.9f)
        // Messages added while translation is on get translated too: the greeting, the user turn
        // and the reply.
        waitFor { viewModel.messages.value.let { list -> list.size == 3 && list.all { it.translation != null } } }
        val translations = viewModel.messages.value.map { it.translation!! }
        click("結束對話")
        waitForText("📊 對話報告")
        translations.forEach { compose.onNodeWithText("📝 $it").assertExists() }
    }

    @Test
    fun shareSendsTheReportText() {
        startChat("English")
        say("i like dinosaurs", 0.9f)
        val reply = awaitMessages(3)
        click("結束對話")
        click("📤 分享報告")

        lateinit var chooser: Intent
        // The captured intent is the chooser, and the send intent is inside it.
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text must hold the topic, the default level, the user turn, the reply and the
        // counts: one student utterance and two AI replies (the greeting and the answer).
        listOf("🎯 主題: 動物世界", "📚 程度: 國中", "I like dinosaurs.", reply, "👤 學生發言: 1 次", "🤖 AI 回應: 2 次")
            .forEach { assertTrue(it, it in text) }
    }

    @Test
    fun backToSetupClearsTheSessionForANewChat() {
        startChat()
        click("結束對話")
        click("🏠 回到設定")
        waitForText("開始對話")
        assertNull(viewModel.currentSession.value)

        click("開始對話")
        awaitMessages(1)
        // The new session holds only its greeting, so nothing from the finished chat is carried
        // over.
        assertEquals(1, viewModel.currentSession.value!!.conversationMessages.size)
    }

    @Test
    fun reportWithoutSessionFallsBackToSetup() {
        launch()
        logIn()
        // Finishing with no session makes showReport fall back to false and leaves the setup
        // screen showing.
        viewModel.finishConversation()
        waitFor { !viewModel.showReport.value }
        compose.onNodeWithText("開始對話").assertExists()
    }
}
