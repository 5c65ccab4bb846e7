/*
 * Hosts the app's one activity, which sets up the view model's speech recognition and then hands
 * the view model to a composable that chooses the screen. The composable turns the view model's
 * state flows into Compose state. While logged out it shows only the login screen; otherwise it
 * shows the report, setup or chat screen, in that order of priority. Starting a session needs the
 * record-audio permission, so a start request made without it is saved and run once the permission
 * is granted. Speech recognition results that arrive through the activity are passed straight to
 * the view model.
 */
package com.example.dinoaichat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dinoaichat.ui.screens.ConversationReportScreen
import com.example.dinoaichat.ui.screens.LoginScreen
import com.example.dinoaichat.ui.screens.SetupScreen
import com.example.dinoaichat.ui.screens.TabletChatScreen
import com.example.dinoaichat.viewmodel.ChatViewModel
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so this setup is done before any screen is composed and can
        // start a session.
        viewModel.setRecognizerIntentVoiceService()
        setContent { DinoAIVoiceApp(viewModel) }
    }

    // Results of the intent from viewModel.createSpeechRecognitionIntent() go back to the view model.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The requestCode is not checked, so every activity result reaches the speech handler.
        viewModel.handleSpeechRecognitionResult(resultCode, data)
    }
}

@Composable
fun DinoAIVoiceApp(viewModel: ChatViewModel) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val micPerm = rememberPermissionState(Manifest.permission.RECORD_AUDIO)

    val showSetup by viewModel.showSetup.collectAsStateWithLifecycle()
    val showReport by viewModel.showReport.collectAsStateWithLifecycle()
    val session by viewModel.currentSession.collectAsStateWithLifecycle()
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val speechState by viewModel.speechState.collectAsStateWithLifecycle()
    val aiSpeaking by viewModel.isAiSpeaking.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val savedUsername by viewModel.savedUsername.collectAsStateWithLifecycle()
    val savedPassword by viewModel.savedPassword.collectAsStateWithLifecycle()
    val savedRememberUsername by viewModel.savedRememberUsername.collectAsStateWithLifecycle()
    val savedRememberPassword by viewModel.savedRememberPassword.collectAsStateWithLifecycle()
    val loginError by viewModel.loginError.collectAsStateWithLifecycle()
    val isLoginLoading by viewModel.isLoginLoading.collectAsStateWithLifecycle()

    // 记录权限授予后需要执行的回调
    val pendingStartAction = remember {
        mutableStateOf<(() -> Unit)?>(null)
    }

    // The effect is keyed on both the grant status and the pending action, so it reruns when the
    // permission becomes granted or when a new action is stored.
    LaunchedEffect(micPerm.status.isGranted, pendingStartAction.value) {
        if (micPerm.status.isGranted && pendingStartAction.value != null) {
            pendingStartAction.value?.invoke()
            // Clearing the action makes it run only once; the null key restarts the effect, which
            // then finds nothing to do.
            pendingStartAction.value = null
        }
    }

    // 未登录状态：显示登录界面
    if (!isLoggedIn) {
        LoginScreen(
            onLogin = { email, password, rememberUsername, rememberPassword ->
                scope.launch { viewModel.login(email, password, rememberUsername, rememberPassword) }
            },
            onClearError = { viewModel.resetLoginState() },
            savedUsername = savedUsername,
            savedPassword = savedPassword,
            savedRememberUsername = savedRememberUsername,
            savedRememberPassword = savedRememberPassword,
            loginError = loginError,
            isLoginLoading = isLoginLoading
        )
        // Returning here keeps the main screens out of the composition while logged out.
        return
    }

    // 已登录状态：显示主界面
    when {
        showReport -> {
            // If a report is asked for but there is no session, the view model goes back to setup.
            session?.let { ConversationReportScreen(it, viewModel) } ?: run { viewModel.returnToSetup() }
        }
        showSetup -> SetupScreen(
            onStartApp = { lang, level, topic ->
                val startAction = { viewModel.startApp(lang, level, topic) }
                if (micPerm.status.isGranted) {
                    startAction()
                } else {
                    // If the user taps start without the permission, the action is stored and the
                    // request dialog opens. On grant, the effect above runs it. On denial it stays
                    // pending, and the next tap replaces it.
                    pendingStartAction.value = startAction
                    micPerm.launchPermissionRequest()
                }
            },
            onLogout = { scope.launch { viewModel.logout() } },
            onClose = { (ctx as? Activity)?.finish() }
        )
        else -> TabletChatScreen(
            model = viewModel,
            onExternalFinish = { viewModel.finishConversation() },
            onReturnHome = { viewModel.returnToSetup() }
        )
    }
}
