/*
 * Wraps Android speech recognition and text-to-speech in one object that owns both engines.
 * startListening checks state, permission and availability, recreates the recognizer and attaches
 * a listener. startRecognition then builds a language-specific intent. The listener's callbacks
 * report progress as SpeechState and outcomes as SpeechResult through two channels exposed as
 * flows. The TTS engine is created once at construction and becomes usable only when its
 * asynchronous init callback sets isTtsReady, so speak and updateVoiceSettings check that flag
 * first; isListening and speechRecognizer are shared by startListening, stopListening, cleanup and
 * diagnose.
 */
package com.example.dinoaichat.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.dinoaichat.utils.TextProcessor
import java.util.Locale
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow

class WorkingVoiceService(private val context: Context) {
    companion object {
        private const val TAG = "WorkingVoiceService"
    }

    // 實際的Android API組件
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Assigned in init, read back by its own init callback and set to null by cleanup; nothing in
     * this class creates it again after cleanup.
     */
    private var textToSpeech: TextToSpeech? = null
    /**
     * True only after the init callback succeeded and the US English voice was accepted; speak and
     * updateVoiceSettings gate on it.
     */
    private var isTtsReady = false
    /**
     * Becomes true only in onReadyForSpeech, not when startListening is called, and false on end
     * of speech, error, results, stopListening or cleanup.
     */
    private var isListening = false

    // 狀態流
    private val _speechResults = Channel<SpeechResult>()
    /**
     * Channel() with no capacity is a rendezvous channel, so each trySend succeeds only while a
     * collector is suspended waiting; otherwise the value is dropped without error. receiveAsFlow
     * hands each element to just one collector when several collect.
     */
    val speechResults: Flow<SpeechResult> = _speechResults.receiveAsFlow()

    private val _speechState = Channel<SpeechState>()
    val speechState: Flow<SpeechState> = _speechState.receiveAsFlow()

    /**
     * Hold the latest pitch and rate so that values given before the engine is ready are applied
     * in the init callback; 1.0 is the engine's normal pitch and rate.
     */
    private var currentPitch: Float = 1.1f
    private var currentSpeechRate: Float = 1.0f

    init {
        Log.d(TAG, "初始化WorkingVoiceService...")
        initializeTextToSpeech()
    }

    private fun initializeTextToSpeech() {
        Log.d(TAG, "初始化TextToSpeech...")

        // The callback receives the init status later; only on SUCCESS with a usable locale does
        // it apply the stored settings and mark the engine ready.
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val result = textToSpeech?.setLanguage(Locale.US)
                // On missing or unsupported US data the callback returns early and isTtsReady
                // stays false, so every later speak call ends at once through onDone.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e(TAG, "TTS語言不支援")
                    return@TextToSpeech
                }

                // 設定語音參數（初始化前 updateVoiceSettings 存下的值，預設稍高音調、正常語速）
                textToSpeech?.setPitch(currentPitch)
                textToSpeech?.setSpeechRate(currentSpeechRate)

                isTtsReady = true
                Log.d(TAG, "TTS初始化成功")
            } else {
                Log.e(TAG, "TTS初始化失敗")
            }
        }
    }

    /**
     * Always stores the values; they reach the engine immediately only when it is ready, otherwise
     * through the init callback.
     */
    fun updateVoiceSettings(pitch: Float, speechRate: Float) {
        currentPitch = pitch
        currentSpeechRate = speechRate

        // Before TTS is ready, the values are only stored in the fields; the init callback applies them.
        if (isTtsReady && textToSpeech != null) {
            textToSpeech?.setPitch(pitch)
            textToSpeech?.setSpeechRate(speechRate)
            Log.d(TAG, "語音設置已更新: pitch=$pitch, rate=$speechRate")
        }
    }
    fun startListening(languageCode: String) {
        Log.d(TAG, "=== 開始語音識別 ===")
        Log.d(TAG, "語言代碼: $languageCode")

        // Acts as a toggle: a call while listening only stops the session and returns, so the
        // caller must call again to start a new one.
        if (isListening) {
            Log.w(TAG, "已在聆聽中，先停止")
            stopListening()
            return
        }

        // Each failed check emits one Error result and returns without touching the speech state.
        if (!checkPermission()) {
            Log.e(TAG, "沒有麥克風權限")
            _speechResults.trySend(SpeechResult.Error("沒有麥克風權限"))
            return
        }

        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Log.e(TAG, "語音識別不可用，語言: $languageCode")
            _speechResults.trySend(SpeechResult.Error("語音識別不可用，語言: $languageCode"))
            return
        }

        Log.d(TAG, "語音識別可用，語言: $languageCode")

        // 檢查中文語音識別支援
        if (languageCode.startsWith("zh")) {
            checkChineseSTTSupport(languageCode)
        }

        // 確保清理舊的recognizer
        try {
            // Any previous recognizer is destroyed first, so only one instance is alive and
            // receives callbacks; a null from the factory or an exception ends the call with an
            // Error.
            speechRecognizer?.destroy()
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)

            if (speechRecognizer == null) {
                Log.e(TAG, "無法創建SpeechRecognizer")
                _speechResults.trySend(SpeechResult.Error("無法創建語音識別器"))
                return
            }

            Log.d(TAG, "SpeechRecognizer創建成功")
        } catch (e: Exception) {
            Log.e(TAG, "創建SpeechRecognizer異常", e)
            _speechResults.trySend(SpeechResult.Error("創建語音識別器失敗: ${e.message}"))
            return
        }

        // Callbacks drive the state sequence Listening when ready, Processing at end of speech,
        // then Idle after either results or an error.
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                Log.d(TAG, "✅ onReadyForSpeech - 準備聆聽")
                isListening = true
                _speechState.trySend(SpeechState.Listening)
            }

            override fun onBeginningOfSpeech() {
                Log.d(TAG, "✅ onBeginningOfSpeech - 開始說話")
            }

            override fun onRmsChanged(rmsdB: Float) {
                // 可以用來顯示音頻強度
            }

            override fun onBufferReceived(buffer: ByteArray?) {
                Log.d(TAG, "onBufferReceived")
            }

            override fun onEndOfSpeech() {
                Log.d(TAG, "✅ onEndOfSpeech - 結束說話")
                isListening = false
                _speechState.trySend(SpeechState.Processing)
            }

            // Sends the readable message with the requested language appended, then returns the
            // state to Idle; for example ERROR_NO_MATCH with "en-US" yields "沒有匹配 (語言: en-US)".
            override fun onError(error: Int) {
                isListening = false
                val errorMessage = getErrorMessage(error)
                Log.e(TAG, "❌ 語音識別錯誤: $error - $errorMessage (語言: $languageCode)")
                _speechResults.trySend(SpeechResult.Error("$errorMessage (語言: $languageCode)"))
                _speechState.trySend(SpeechState.Idle)
            }

            override fun onResults(results: Bundle?) {
                isListening = false
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val confidenceScores = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)

                Log.d(TAG, "✅ 識別結果: $matches")
                Log.d(TAG, "✅ 信心度: ${confidenceScores?.contentToString()}")

                // The first entry is taken as the best match, and without a score array the
                // confidence defaults to 0.8; for matches ["hello, world", ...] and no scores the
                // result is Success("Hello, world", 0.8).
                if (!matches.isNullOrEmpty()) {
                    val text = matches[0]
                    val confidence = if (confidenceScores != null) confidenceScores[0] else 0.8f

                    Log.d(TAG, "語音識別結果: '$text'")

                    // 標點符號處理
                    val finalText = if (text.isNotEmpty()) {
                        // 檢查原始文本是否已有標點符號
                        val hasPunctuation = text.contains("[,\\.!?;:]".toRegex())

                        // The regex covers only ASCII , . ! ? ; : so Chinese text with full-width
                        // marks such as ， or 。 still counts as unpunctuated and goes through
                        // TextProcessor.improvePunctuation.
                        val processedText = if (!hasPunctuation) {
                            // 只有當原始文本沒有標點符號時，才使用 improvePunctuation
                            Log.d(TAG, "原始文本沒有標點符號，使用改良標點演算法")
                            TextProcessor.improvePunctuation(text)
                        } else {
                            // 原始文本已有標點符號，保持原樣，只修正大小寫
                            Log.d(TAG, "原始文本已有標點符號，保持原樣並統一大小寫")
                            // Only the first character changes: "hello? yes" becomes "Hello? yes",
                            // while digits, symbols and uppercase starts are kept as they are.
                            text.let {
                                if (it.isNotEmpty()) {
                                    // 確保開頭字符是大寫
                                    val first = it[0]
                                    if (first.isLowerCase()) {
                                        first.titlecase() + it.substring(1)
                                    } else {
                                        first.toString() + it.substring(1)
                                    }
                                } else {
                                    it
                                }
                            }
                        }
                        processedText
                    } else {
                        text
                    }

                    _speechResults.trySend(SpeechResult.Success(finalText, confidence))
                } else {
                    _speechResults.trySend(SpeechResult.Error("沒有識別到語音"))
                }
                // Idle is sent after every results callback, whether or not a match was found.
                _speechState.trySend(SpeechState.Idle)
            }

            // Partial results are requested by the intent but only logged here; nothing is emitted
            // for them.
            override fun onPartialResults(partialResults: Bundle?) {
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                Log.d(TAG, "部分結果: $matches")
            }

            override fun onEvent(eventType: Int, params: Bundle?) {
                Log.d(TAG, "onEvent: $eventType")
            }
        })

        startRecognition(languageCode)
    }

    private fun startRecognition(languageCode: String) {
        Log.d(TAG, "開始語音識別，語言: $languageCode")

        // The requested code fills both language extras first, then the zh branch below overwrites
        // them with zh-TW, so "zh-CN" is still recognized as zh-TW. Up to three alternatives are
        // requested.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)

            // 依語言設定識別參數
            if (languageCode.startsWith("zh")) {
                // === 中文語音識別設定 ===

                // 關閉聽寫模式
                putExtra("android.speech.extra.DICTATION_MODE", false)

                // 關閉格式化
                putExtra("android.speech.extra.ENABLE_FORMATTING", false)

                // 不偏好離線識別
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)

                // 靜音時長設定
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 4000)
                // Silence of 4000 ms ends input, and 3000 ms of silence may end it; these timings
                // are set only for Chinese.
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000)

                // 強制台灣中文
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-TW")
                putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, arrayOf("zh-TW", "zh-Hant", "zh-Hant-TW", "zh"))

                putExtra("android.speech.extra.FORCE_GOOGLE_SPEECH", true)
                putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR")
                putExtra("android.speech.extra.GET_AUDIO", true)

                putExtra(RecognizerIntent.EXTRA_ORIGIN, "zh-TW")
                putExtra("android.speech.extra.LANGUAGE_SWITCH_ENABLED", false)

                Log.d(TAG, "中文語音識別模式：強制 zh-TW，增強設定")
            } else {
                // === 英文語音識別設定 ===
                putExtra("android.speech.extra.DICTATION_MODE", true)
                putExtra("android.speech.extra.ENABLE_FORMATTING", true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
                Log.d(TAG, "英文語音識別模式：啟用聽寫模式和格式化")
            }
        }

        Log.d(TAG, "語音識別Intent配置完成，語言: $languageCode")

        // A failure to start emits an Error and then Idle; isListening is still false because
        // onReadyForSpeech never ran.
        try {
            speechRecognizer?.startListening(intent)
            Log.d(TAG, "startListening() 調用成功")
        } catch (e: Exception) {
            Log.e(TAG, "startListening() 異常", e)
            _speechResults.trySend(SpeechResult.Error("開始語音識別失敗: ${e.message}"))
            _speechState.trySend(SpeechState.Idle)
        }
    }

    /**
     * Marks the session over and emits Idle right away; the recognizer may still deliver onResults
     * or onError afterwards, which sends Idle again.
     */
    fun stopListening() {
        Log.d(TAG, "stopListening() 調用")
        isListening = false
        try {
            speechRecognizer?.stopListening()
            Log.d(TAG, "語音識別已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止語音識別錯誤", e)
        }
        _speechState.trySend(SpeechState.Idle)
    }

    /**
     * Each call replaces the shared progress listener, and QUEUE_FLUSH drops any utterance still
     * playing or queued, so later events reach the latest caller's callbacks; onError is routed to
     * onDone so callers get one completion signal either way.
     */
    fun speak(text: String, onStart: () -> Unit = {}, onDone: () -> Unit = {}) {
        Log.d(TAG, "speak() 調用，文字: '$text'")

        // When the engine is not ready or was cleaned up, onDone runs synchronously and onStart
        // never does.
        if (!isTtsReady || textToSpeech == null) {
            Log.w(TAG, "TTS未準備好: isTtsReady=$isTtsReady, textToSpeech=$textToSpeech")
            onDone()
            return
        }

        textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Log.d(TAG, "TTS開始")
                onStart()
            }

            override fun onDone(utteranceId: String?) {
                Log.d(TAG, "TTS完成")
                onDone()
            }

            override fun onError(utteranceId: String?) {
                Log.e(TAG, "TTS錯誤")
                onDone()
            }
        })

        val params = Bundle().apply {
            // The listener ignores utterance ids, so the id in the bundle and the fixed fourth
            // argument only label the request.
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "jordan_speech_${System.currentTimeMillis()}")
        }

        val result = textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "jordan_speech")
        Log.d(TAG, "TTS speak結果: $result")
    }

    /**
     * Returns the RECORD_AUDIO grant state at call time; it does not request the permission.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Maps the nine listed recognizer codes to messages; any other code n becomes "未知錯誤 (n)".
     */
    private fun getErrorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "音頻錄製錯誤"
        SpeechRecognizer.ERROR_CLIENT -> "客戶端錯誤"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "權限不足"
        SpeechRecognizer.ERROR_NETWORK -> "網路錯誤"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "網路超時"
        SpeechRecognizer.ERROR_NO_MATCH -> "沒有匹配"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "識別器忙碌"
        SpeechRecognizer.ERROR_SERVER -> "服務器錯誤"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "語音超時"
        else -> "未知錯誤 ($error)"
    }

    /**
     * A plain prefix test without word boundaries, so "island" matches through "is" and "however"
     * matches through "how".
     */
    private fun isQuestionLike(text: String): Boolean {
        val lowercaseText = text.lowercase()
        val questionStarters = listOf("what", "when", "where", "who", "why", "how", "is", "are", "do", "does", "did", "can", "could", "would", "should", "will")
        return questionStarters.any { lowercaseText.startsWith(it) }
    }

    /**
     * Resets all fields even when a release call throws. Afterwards startListening can build a new
     * recognizer, but the TTS engine is created only in init, so speak just calls onDone until a
     * new instance is made.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup() 調用")
        try {
            speechRecognizer?.destroy()
            textToSpeech?.shutdown()
        } catch (e: Exception) {
            Log.e(TAG, "清理時發生錯誤", e)
        }
        speechRecognizer = null
        textToSpeech = null
        isTtsReady = false
        isListening = false
    }

    /**
     * Builds a multi-line snapshot in which recognition availability and the permission are
     * queried live rather than cached.
     */
    fun diagnose(): String {
        return buildString {
            appendLine("=== WorkingVoiceService 診斷 ===")
            appendLine("SpeechRecognizer: ${speechRecognizer != null}")
            appendLine("TextToSpeech: ${textToSpeech != null}")
            appendLine("TTS Ready: $isTtsReady")
            appendLine("Is Listening: $isListening")
            appendLine("Recognition Available: ${SpeechRecognizer.isRecognitionAvailable(context)}")
            appendLine("Record Audio Permission: ${checkPermission()}")
        }
    }

    private fun checkChineseSTTSupport(languageCode: String) {
        Log.d(TAG, "=== 檢查中文語音識別支援 ===")
        Log.d(TAG, "請求的語言代碼: $languageCode")

        try {
            // 檢查系統支援的語音識別服務
            val packageManager = context.packageManager
            // Lists activities that handle the speech-recognition action and logs each package and
            // class name.
            val inputMethodServices = packageManager.queryIntentActivities(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                PackageManager.MATCH_DEFAULT_ONLY
            )

            Log.d(TAG, "找到 ${inputMethodServices.size} 個語音識別服務:")
            inputMethodServices.forEach { service ->
                Log.d(TAG, "- ${service.activityInfo.packageName}: ${service.activityInfo.name}")
            }

            // 檢查 Google 語音服務
            val hasGoogleSpeech = inputMethodServices.any {
                // Google speech counts as present when any handling package name contains
                // "com.google".
                it.activityInfo.packageName.contains("com.google")
            }
            Log.d(TAG, "Google 語音服務可用: $hasGoogleSpeech")

            // 檢查語言支援
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
            }

            val languageServices = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // Logs whether the language query resolved at least one activity.
            Log.d(TAG, "系統可處理 $languageCode 語音識別: ${languageServices.isNotEmpty()}")

        } catch (e: Exception) {
            Log.e(TAG, "檢查中文語音識別支援時發生錯誤", e)
        }

        Log.d(TAG, "=== 中文語音識別檢查完成 ===")
    }}
