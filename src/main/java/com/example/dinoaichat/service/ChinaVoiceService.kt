/*
 * Wraps Android's system TextToSpeech engine and checks the package manager for a fixed set of
 * package names. initializeTTS must be awaited first. It suspends until the engine's init callback
 * reports a status, picks a Chinese locale, and sets the flag that speak and isTTSAvailable read.
 * getAvailableTTSEngines and isSTTAvailable only test whether listed packages are installed,
 * through isPackageInstalled. cleanup releases the engine and clears the flag, so initializeTTS
 * must run again before any further speech.
 */
package com.example.dinoaichat.service

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 中国大陆平板专用语音服务
 */
class ChinaVoiceService(
    private val context: Context
) {
    
    companion object {
        private const val TAG = "ChinaVoiceService"
    }
    
    // TTS相关
    private var tts: TextToSpeech? = null
    /**
     * Set only inside the init callback on success, because the engine cannot be used before its
     * listener fires even though the tts reference already exists.
     */
    private var isTtsInitialized = false

    /**
     * 初始化系统TTS服务
     */
    suspend fun initializeTTS(): Boolean = suspendCancellableCoroutine { continuation ->
        try {
            Log.d(TAG, "正在初始化系統TTS服務...")
            
            // The constructor returns at once and the lambda runs later with the init status, so
            // the coroutine resumes only from that lambda or from the catch block.
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    Log.d(TAG, "TTS初始化成功")
                    
                    // 設置中文語音
                    val result = tts?.setLanguage(Locale.TRADITIONAL_CHINESE)
                    // Any status other than these two, including a null from a missing engine or a
                    // variant-only match, triggers the fallback to Locale.CHINESE.
                    if (result != TextToSpeech.LANG_AVAILABLE && 
                        result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        
                        Log.w(TAG, "台灣繁體中文語音包不支援，嘗試使用簡體中文")
                        val fallbackResult = tts?.setLanguage(Locale.CHINESE)
                        // Even when both locales fail, the engine is still marked ready and keeps
                        // whatever language it already had, so speech may not be Chinese.
                        if (fallbackResult == TextToSpeech.LANG_MISSING_DATA || 
                            fallbackResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            
                            Log.w(TAG, "中文語音包不支援，使用預設語言")
                        } else {
                            Log.d(TAG, "簡體中文語音包設定成功")
                        }
                    } else {
                        Log.d(TAG, "台灣繁體中文語音包設定成功")
                    }
                    
                    isTtsInitialized = true
                    continuation.resume(true)
                } else {
                    Log.e(TAG, "TTS初始化失敗，狀態碼: $status")
                    continuation.resume(false)
                }
            }
            
            // If the awaiting coroutine is cancelled before the callback fires, the engine is shut
            // down, but the field keeps its reference and the flag stays false.
            continuation.invokeOnCancellation {
                tts?.shutdown()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "TTS初始化異常", e)
            continuation.resume(false)
        }
    }

    /**
     * 播放語音
     */
    fun speak(text: String): Boolean {
        return try {
            if (isTtsInitialized && tts != null) {
                Log.d(TAG, "播放語音: $text")
                // QUEUE_FLUSH drops anything still queued or playing, so each call replaces
                // earlier speech, and every call shares the same utterance id. SUCCESS means the
                // text was queued, not that it finished playing.
                val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utteranceId")
                result == TextToSpeech.SUCCESS
            } else {
                Log.w(TAG, "TTS未初始化，無法播放語音")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "語音播放失敗", e)
            false
        }
    }

    /**
     * 檢查TTS是否可用
     */
    fun isTTSAvailable(): Boolean {
        return isTtsInitialized && tts != null
    }

    /**
     * 獲取可用的語音引擎信息
     */
    fun getAvailableTTSEngines(): List<String> {
        return try {
            val engines = mutableListOf<String>()
            
            // 檢查是否有可用的TTS引擎
            if (isTtsInitialized) {
                engines.add("系統內建TTS")
            }
            
            // 檢查中國大陸常見TTS服務
            val chinaTTSServices = listOf(
                "com.baidu.duersdk.opensdk", // 百度語音
                "com.iflytek.speechcloud", // 科大訊飛
                "com.xiaomi.speech", // 小米語音
                "com.huawei.hiai.speech", // 華為語音
                "com.oppo.speech", // OPPO語音
                "com.vivo.speech" // vivo語音
            )
            
            // Results keep the order of the list above, and each installed package is added once.
            chinaTTSServices.forEach { service ->
                if (isPackageInstalled(service)) {
                    engines.add(service)
                }
            }
            
            engines
        } catch (e: Exception) {
            Log.e(TAG, "獲取TTS引擎列表失敗", e)
            emptyList()
        }
    }

    /**
     * 檢查語音識別是否可用
     */
    fun isSTTAvailable(): Boolean {
        // 檢查常見的中國語音識別服務
        val chinaSTTServices = listOf(
            "com.baidu.speech",
            "com.iflytek.speechcloud", 
            "com.xiaomi.speech",
            "com.huawei.hiai.speech"
        )
        
        // any stops at the first installed package, so true means only that a listed package
        // exists, not that recognition works.
        return chinaSTTServices.any { service ->
            isPackageInstalled(service)
        }
    }

    /**
     * 檢查包是否已安裝
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, and any exception counts as not
            // installed.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 獲取中國大陸平板的解決方案
     */
    fun getChinaSolutions(): List<String> {
        // Fixed display text, rebuilt on each call, that does not depend on what is installed.
        return listOf(
            "🇨🇳 大陸平板語音解決方案:",
            "",
            "1. 廠商自帶語音服務:",
            "   • 小米平板: 小愛同學",
            "   • 華為平板: 小藝語音助手", 
            "   • OPPO/vivo: Breeno語音",
            "   • 三星: Bixby中文版",
            "",
            "2. 第三方語音應用:",
            "   • 百度語音 (推薦)",
            "   • 科大訊飛語音",
            "   • 騰訊雲小微",
            "",
            "3. 系統設定優化:",
            "   • 進入設定 > 語言與輸入法",
            "   • 啟用系統語音引擎",
            "   • 下載中文語音包",
            "",
            "4. 硬件替代方案:",
            "   • 使用藍牙耳機麥克風",
            "   • 連接USB麥克風",
            "   • 使用手機熱點分享語音服務",
            "",
            "5. 應用商店下載:",
            "   • 從應用寶、360手機助手等下載",
            "   • 直接從廠商官網下載APK",
            "   • 使用豌豆莢等第三方商店"
        )
    }

    /**
     * 清理資源
     */
    fun cleanup() {
        try {
            // stop halts current speech before shutdown releases the engine. After that, nulling
            // the field and clearing the flag make speak return false.
            tts?.stop()
            tts?.shutdown()
            tts = null
            isTtsInitialized = false
            Log.d(TAG, "TTS資源已清理")
        } catch (e: Exception) {
            Log.e(TAG, "清理TTS資源時出錯", e)
        }
    }
}
