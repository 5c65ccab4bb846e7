package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The fields start from the saved values. Editing a field clears a shown error; the button is
 * replaced by a progress indicator while a login is under way.
 */
@Composable
fun LoginScreen(
    onLogin: (String, String, Boolean, Boolean) -> Unit,
    onClearError: () -> Unit,
    savedUsername: String,
    savedPassword: String,
    savedRememberUsername: Boolean,
    savedRememberPassword: Boolean,
    loginError: String?,
    isLoginLoading: Boolean
) {
    var account by remember(savedUsername) { mutableStateOf(savedUsername) }
    var password by remember(savedPassword) { mutableStateOf(savedPassword) }
    var rememberUsername by remember(savedRememberUsername) { mutableStateOf(savedRememberUsername) }
    var rememberPassword by remember(savedRememberPassword) { mutableStateOf(savedRememberPassword) }
    val edited = { if (loginError != null) onClearError() }

    Box(
        modifier = Modifier.fillMaxSize().background(FriendlyBlueTheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .background(FriendlyBlueTheme.cardBrush, RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("🦕 DINO AI 陪你聊聊", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = FriendlyBlueTheme.title)
            Text("請登入", fontSize = 18.sp, color = FriendlyBlueTheme.subtitle)
            OutlinedTextField(
                value = account,
                onValueChange = { account = it; edited() },
                label = { Text("帳號") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; edited() },
                label = { Text("密碼") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            RememberBox("記住帳號", rememberUsername) { rememberUsername = it }
            RememberBox("記住密碼", rememberPassword) { rememberPassword = it }
            loginError?.let { Text(it, color = Color(0xFFD32F2F), fontSize = 16.sp) }
            if (isLoginLoading) {
                CircularProgressIndicator(modifier = Modifier.size(40.dp), color = FriendlyBlueTheme.accent)
            } else {
                Button(
                    onClick = { onLogin(account, password, rememberUsername, rememberPassword) },
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) {
                    Text("登入", fontSize = 18.sp)
                }
            }
        }
    }
}

@Composable
private fun RememberBox(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(text, color = FriendlyBlueTheme.textPrimary, modifier = Modifier.padding(start = 8.dp))
    }
}
