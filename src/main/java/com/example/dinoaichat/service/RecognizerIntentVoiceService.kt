/*
 * Builds speech-recognition Intents for an external recognizer activity, turns that activity's
 * result into SpeechResult values, and reads text aloud through a TextToSpeech engine. The caller
 * launches the Intent from createSpeechRecognitionIntent, then passes the returned result code and
 * data to handleSpeechResult. Each such call queues exactly one Success or Error on speechResults.
 * The TTS engine is created in the constructor and starts asynchronously, so speak does nothing
 * until its callback sets isTtsReady. currentLanguageCode is shared between the two halves: the
 * last recognition language is applied to TTS when initialization completes.
 */
package com.example.dinoaichat.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Log

import java.util.Locale

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 使用 RecognizerIntent 的語音服務
 */
class RecognizerIntentVoiceService(private val context: Context) {
    
    companion object {
        private const val TAG = "RecognizerIntentVoice"
    }
    
    /**
     * Unlimited capacity means trySend never fails for lack of space, so results wait in the
     * buffer until a collector reads them.
     */
    private val speechResultChannel = Channel<SpeechResult>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each element to only one collector, so several collectors split the
     * results instead of each seeing all of them.
     */
    val speechResults: Flow<SpeechResult> = speechResultChannel.receiveAsFlow()
    
    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only by the TTS init callback and never reset, not even by cleanup.
     */
    private var isTtsReady = false
    private var currentLanguageCode = "zh-TW"
    
    init {
        initializeTTS()
    }
    
    /**
     * 創建語音轉文字 Intent
     */
    fun createSpeechRecognitionIntent(languageCode: String = "zh-TW"): Intent {
        Log.d(TAG, "創建語音識別 Intent，語言: $languageCode")
        // Stored so that a TTS engine that finishes initializing later picks up this language.
        currentLanguageCode = languageCode
        
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageCode)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "請開始說話...")
            // handleSpeechResult uses only the first candidate.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5) // 多個候選結果
            
            // 中文語音的額外語言與靜音時間設定
            if (languageCode.startsWith("zh")) {
                putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", arrayOf("zh-TW", "zh-Hant", "zh"))
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 3000)
            }
        }
    }
    
    /**
     * 處理語音識別結果
     */
    fun handleSpeechResult(resultCode: Int, data: Intent?) {
        Log.d(TAG, "處理語音識別結果: resultCode=$resultCode")
        
        // A cancelled activity or a missing data Intent takes the error branch below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val confidenceScores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES)
            
            if (!results.isNullOrEmpty()) {
                val bestMatch = results[0]
                // Falls back to 0.8 when the scores array is absent or empty.
                val confidence = confidenceScores?.getOrNull(0) ?: 0.8f
                
                Log.d(TAG, "語音識別成功: '$bestMatch' (信心度: $confidence)")
                speechResultChannel.trySend(SpeechResult.Success(bestMatch, confidence))
            } else {
                Log.w(TAG, "沒有找到語音識別結果")
                speechResultChannel.trySend(SpeechResult.Error("沒有辨識到語音"))
            }
        } else {
            Log.w(TAG, "語音識別失敗或被取消")
            speechResultChannel.trySend(SpeechResult.Error("語音識別失敗或被取消"))
        }
    }
    
    /**
     * 初始化 TTS
     */
    private fun initializeTTS() {
        Log.d(TAG, "初始化 TTS")
        // The callback runs later, so isTtsReady stays false until it reports SUCCESS.
        textToSpeech = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                isTtsReady = true
                Log.d(TAG, "TTS 初始化成功")
                setLanguage(currentLanguageCode)
            } else {
                Log.e(TAG, "TTS 初始化失敗: status=$status")
            }
        }
    }
    
    /**
     * 播放文字為語音
     * @param text 要播放的文字
     * @param languageCode 語言代碼
     */
    fun speak(text: String, languageCode: String = "zh-TW") {
        // Calls made before initialization finishes are dropped, not queued.
        if (!isTtsReady) {
            Log.w(TAG, "TTS 尚未準備就緒")
            return
        }
        
        Log.d(TAG, "播放語音: $text (語言: $languageCode)")
        // The language is reset on every call, so omitting languageCode switches the engine back
        // to "zh-TW".
        setLanguage(languageCode)
        
        val params = Bundle()
        // The ID comes from the clock, so two calls in the same millisecond share one ID.
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utterance_${System.currentTimeMillis()}")
        
        // QUEUE_FLUSH discards whatever is playing or pending before speaking this text.
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, params, params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))
    }
    
    /**
     * 設置 TTS 語言
     */
    private fun setLanguage(languageCode: String) {
        // Both tag forms map to the same locale; for example, "zh-Hant-TW" and "zh-TW" both give
        // TRADITIONAL_CHINESE, while an unlisted tag such as "ja-JP" falls back to the device
        // default.
        val locale = when (languageCode) {
            "zh-TW" -> Locale.TRADITIONAL_CHINESE
            "zh-CN" -> Locale.SIMPLIFIED_CHINESE
            "en-US" -> Locale.US
            "en-GB" -> Locale.UK
            "zh-Hans-CN" -> Locale.SIMPLIFIED_CHINESE
            "zh-Hant-TW" -> Locale.TRADITIONAL_CHINESE
            else -> Locale.getDefault()
        }
        
        textToSpeech?.language = locale
    }
    
    /**
     * 停止播放語音
     */
    fun stopSpeaking() {
        Log.d(TAG, "停止 TTS 播放")
        textToSpeech?.stop()
    }
    
    /**
     * 檢查語音識別可用性
     */
    fun isRecognitionAvailable(): Boolean {
        val recognitionIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        val packageManager = context.packageManager
        // An empty list means no installed activity handles the recognition action, so this
        // returns false.
        val activities = packageManager.queryIntentActivities(recognitionIntent, 0)
        return activities.isNotEmpty()
    }
    
    /**
     * 清理資源
     */
    fun cleanup() {
        Log.d(TAG, "清理 RecognizerIntentVoiceService")
        // Afterwards the null reference turns speak and stopSpeaking into no-ops through their
        // safe calls.
        textToSpeech?.shutdown()
        textToSpeech = null
    }
    
    /**
     * 獲取診斷資訊
     */
    fun getDiagnosticInfo(): String {
        val sb = StringBuilder()
        sb.appendLine("=== RecognizerIntentVoiceService 診斷 ===")
        sb.appendLine("TTS Ready: $isTtsReady")
        sb.appendLine("Recognition Available: ${isRecognitionAvailable()}")
        sb.appendLine("Current Language: $currentLanguageCode")
        
        // 檢查支援的語音服務
        val recognitionIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        val packageManager = context.packageManager
        val activities = packageManager.queryIntentActivities(recognitionIntent, 0)
        sb.appendLine("Available Speech Services: ${activities.size}")
        // Lists one line per matching activity, giving its package name.
        activities.forEach { activity ->
            sb.appendLine("- ${activity.activityInfo.packageName}")
        }
        
        return sb.toString()
    }
}
