package com.example.dinoaichat.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dinoaichat.data.ConversationSession
import com.example.dinoaichat.viewmodel.ChatViewModel

/**
 * The closing report: the session's statistics, each utterance with its score, the conversation,
 * and buttons to share the report as text or go back to setup.
 */
@Composable
fun ConversationReportScreen(session: ConversationSession, viewModel: ChatViewModel) {
    val context = LocalContext.current

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FriendlyBlueTheme.background),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text("📊 對話報告", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = FriendlyBlueTheme.title)
        }
        item {
            SetupSection(title = "學習成果", icon = Icons.Default.Star) {
                ReportLine("⏱️ 對話時長：${session.getSessionDuration()}")
                ReportLine("⭐ 整體評分：${session.getOverallScore()}")
                ReportLine("📖 文法正確率：${session.getGrammarCorrectRate()}")
            }
        }
        item {
            SetupSection(title = "你的發言", icon = Icons.Default.Mic) {
                if (session.userSpeechRecords.isEmpty()) ReportLine("這次沒有語音發言")
                session.userSpeechRecords.forEach { record ->
                    val (_, percentage) = viewModel.getConfidenceScore(record.confidence)
                    Column(Modifier.padding(vertical = 6.dp)) {
                        ReportLine("🗣️ ${record.originalText}")
                        Text(
                            "${record.getScoreText()} ${record.getRatingText()}",
                            color = viewModel.getScoreColor(percentage),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                        record.correctedText?.let { ReportLine("✏️ 修正：$it") }
                        record.grammarExplanation?.let { ReportLine("💡 $it") }
                    }
                }
            }
        }
        item {
            SetupSection(title = "對話內容", icon = Icons.Default.Chat) {}
        }
        items(session.conversationMessages) { message ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(FriendlyBlueTheme.cardBrush, RoundedCornerShape(14.dp))
                    .padding(12.dp)
            ) {
                ReportLine("${if (message.isUser) "👤" else "🦕"} ${message.text}")
                message.translation?.let { ReportLine("📝 $it") }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)
            ) {
                Button(onClick = {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, viewModel.generateConversationReport())
                    }
                    context.startActivity(Intent.createChooser(send, "分享對話報告"))
                }) { Text("📤 分享報告") }
                OutlinedButton(onClick = { viewModel.restartConversation() }) { Text("🏠 回到設定") }
            }
        }
    }
}

@Composable
private fun ReportLine(text: String) {
    Text(text, color = FriendlyBlueTheme.textPrimary, fontSize = 17.sp)
}
