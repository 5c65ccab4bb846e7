/*
 * Adds one lazy-list item with a centered row of two text buttons, logout and full exit, followed
 * by spacing below. Each button passes its click straight to the caller's callback.
 */
package com.example.dinoaichat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.SetupScreenLogoutExitItem(
    onLogout: () -> Unit,
    onExit: () -> Unit
) {
    // The row and the trailing spacer are in the same item, so the list treats them as one entry.
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onLogout) {
                Text("登出", color = FriendlyBlueTheme.textPrimary, fontSize = 16.sp)
            }
            // A 24.dp gap keeps the two buttons apart.
            Spacer(Modifier.width(24.dp))
            TextButton(onClick = onExit) {
                Text("完全退出應用", color = Color(0xFF6A0037), fontSize = 16.sp)
            }
        }
        // This gap of 24.dp below the row is part of the item.
        Spacer(Modifier.height(24.dp))
    }
}
