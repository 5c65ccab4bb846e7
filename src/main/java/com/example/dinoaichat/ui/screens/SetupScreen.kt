package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dinoaichat.config.BotTopics
import com.example.dinoaichat.config.KnowledgeLevel
import com.example.dinoaichat.config.LanguageMode

/**
 * Language, level and topic start at 中文, 國中 (the view model's defaults) and the first topic.
 */
@Composable
fun SetupScreen(
    onStartApp: (LanguageMode, KnowledgeLevel, String) -> Unit,
    onLogout: () -> Unit,
    onClose: () -> Unit
) {
    val selectedLanguage = remember { mutableStateOf(LanguageMode.TRADITIONAL_CHINESE) }
    val selectedLevel = remember { mutableStateOf(KnowledgeLevel.JUNIOR_HIGH) }
    val selectedTopic = remember { mutableStateOf(BotTopics.allTopics.first().name) }
    val customTopic = remember { mutableStateOf("") }
    val showCustomTopicDialog = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(FriendlyBlueTheme.background),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🦕 DINO AI 陪你聊聊", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = FriendlyBlueTheme.title)
                Text("選好語言、程度和話題，就可以開始囉！", fontSize = 18.sp, color = FriendlyBlueTheme.subtitle)
            }
        }
        item {
            SetupSection(title = "🌍 選擇語言", icon = Icons.Default.Language) {
                ChoiceRow(LanguageMode.values().toList(), selectedLanguage.value, { it.displayName }) {
                    selectedLanguage.value = it
                }
            }
        }
        item {
            SetupSection(title = "📚 選擇程度", icon = Icons.Default.School) {
                ChoiceRow(KnowledgeLevel.values().toList(), selectedLevel.value, { it.displayName }) {
                    selectedLevel.value = it
                }
            }
        }
        SetupScreenTopicsItem(customTopic, showCustomTopicDialog, selectedTopic)
        SetupScreenStartButtonItem(onStartApp, selectedLanguage, selectedLevel, customTopic, selectedTopic)
        SetupScreenLogoutExitItem(onLogout = onLogout, onExit = onClose)
    }

    if (showCustomTopicDialog.value) {
        val draft = remember { mutableStateOf(customTopic.value) }
        AlertDialog(
            onDismissRequest = { showCustomTopicDialog.value = false },
            title = { Text("自選主題") },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    label = { Text("想聊什麼話題？") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    customTopic.value = draft.value.trim()
                    showCustomTopicDialog.value = false
                }) { Text("確定") }
            },
            dismissButton = {
                TextButton(onClick = { showCustomTopicDialog.value = false }) { Text("取消") }
            }
        )
    }
}

@Composable
private fun <T> ChoiceRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        options.forEach { option ->
            TopicChip(label(option), option == selected, FriendlyBlueTheme.accent) { onSelect(option) }
        }
    }
}

/**
 * A card with an icon and a title above its content.
 */
@Composable
fun SetupSection(title: String, icon: ImageVector, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(FriendlyBlueTheme.cardBrush, RoundedCornerShape(20.dp))
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = FriendlyBlueTheme.accent, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = FriendlyBlueTheme.sectionTitle)
        }
        Spacer(Modifier.height(16.dp))
        content()
    }
}

/**
 * A selected chip is filled with its colour, with dark or light text by the colour's brightness; an
 * unselected one is white with a border in its colour.
 */
@Composable
fun TopicChip(topic: String, isSelected: Boolean, color: Color, onClick: (String) -> Unit) {
    Surface(
        modifier = Modifier.selectable(selected = isSelected, onClick = { onClick(topic) }),
        shape = RoundedCornerShape(20.dp),
        color = if (isSelected) color else Color.White,
        border = BorderStroke(2.dp, color)
    ) {
        Text(
            topic,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = when {
                !isSelected -> FriendlyBlueTheme.textPrimary
                color.luminance() > 0.5f -> Color.Black
                else -> Color.White
            },
            fontSize = 16.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
fun CustomTopicButton(text: String, isSelected: Boolean, onClick: () -> Unit) {
    TopicChip(text, isSelected, FriendlyBlueTheme.subtitle) { onClick() }
}
