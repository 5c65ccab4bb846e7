/*
 * Runs a one-shot voice-capability check on the device and turns it into a report for the user.
 * runFullDiagnostic checks text-to-speech, speech recognition, the record-audio permission,
 * microphone hardware and three Google packages, then adds device facts and Chinese
 * troubleshooting text. Every line goes into an info list. Failed checks also go into an issues
 * list, and the report counts as healthy only when that list stays empty. The private helpers each
 * answer one question from the Context the class was built with. Only the text-to-speech probe
 * suspends, so the whole diagnostic must run in a coroutine.
 */
package com.example.dinoaichat.utils

import android.content.Context
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Keeps the Context that every check reads: the package manager, resources, permissions and the
 * text-to-speech engine.
 */
class VoiceDiagnostic(private val context: Context) {
    
    companion object {
        private const val TAG = "VoiceDiagnostic"
    }
    
    /**
     * Runs its checks in a fixed order and appends to both lists as it goes. If anything throws,
     * the rest of the lines are skipped. The error text then goes into both lists, so the report
     * comes out unhealthy with only the lines gathered up to that point.
     */
    suspend fun runFullDiagnostic(): DiagnosticReport {
        val issues = mutableListOf<String>()
        val info = mutableListOf<String>()
        
        try {
            // 檢查TTS
            info.add("=== 系統支援檢查 ===")
            // Suspends until the engine's init callback reports back. This is the only point where
            // the diagnostic waits.
            val ttsAvailable = checkTTSAvailability()
            info.add("TTS引擎可用性: ${if (ttsAvailable) "✅ 可用" else "❌ 不可用"}")
            if (!ttsAvailable) issues.add("TTS不可用")
            
            // 檢查語音識別
            val sttAvailable = SpeechRecognizer.isRecognitionAvailable(context)
            info.add("語音識別可用性: ${if (sttAvailable) "✅ 可用" else "❌ 不可用"}")
            if (!sttAvailable) issues.add("語音識別不可用")
            
            // 檢查麥克風權限
            info.add("\n=== 權限檢查 ===")
            // Reflects this app's grant state when the call is made. A permission granted later is
            // not picked up until the diagnostic runs again.
            val micPermission = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
            info.add("錄音權限: ${if (micPermission) "✅ 已授予" else "❌ 未授予"}")
            if (!micPermission) issues.add("缺少錄音權限")
            
            // 檢查設備硬件支援
            info.add("\n=== 硬件支援檢查 ===")
            val hasMicrophone = context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE)
            info.add("麥克風硬件: ${if (hasMicrophone) "✅ 支援" else "❌ 不支援"}")
            if (!hasMicrophone) issues.add("設備無麥克風硬件")
            
            // 檢查語音識別服務
            info.add("\n=== 語音識別服務檢查 ===")
            val speechIntent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            // Lists the activities that can handle the recognize-speech intent. The listing has
            // one line per matching activity, so a package with two matching activities appears
            // twice. An empty result is recorded as an issue.
            val speechServices = context.packageManager.queryIntentActivities(speechIntent, 0)
            info.add("可用的語音識別服務: ${speechServices.size}個")
            if (speechServices.isEmpty()) {
                info.add("❌ 沒有找到語音識別服務")
                issues.add("無語音識別服務")
            } else {
                speechServices.forEach { service ->
                    info.add("  - ${service.activityInfo.packageName}")
                }
            }
            
            // 檢查TTS引擎詳細信息
            info.add("\n=== TTS引擎檢查 ===")
            // Unlike the other checks, the engine list is informational only. Finding zero engines
            // adds no issue.
            val ttsEngines = getTTSEngines()
            info.add("可用的TTS引擎: ${ttsEngines.size}個")
            ttsEngines.forEach { engine ->
                info.add("  - $engine")
            }
            
            // 檢查Google服務
            info.add("\n=== Google服務檢查 ===")
            val hasGoogleApp = isAppInstalled("com.google.android.googlequicksearchbox")
            val hasGoogleTTS = isAppInstalled("com.google.android.tts")
            val hasGMS = isAppInstalled("com.google.android.gms")
            
            info.add("Google App: ${if (hasGoogleApp) "✅ 已安裝" else "❌ 未安裝"}")
            info.add("Google TTS: ${if (hasGoogleTTS) "✅ 已安裝" else "❌ 未安裝"}")
            info.add("Google服務: ${if (hasGMS) "✅ 已安裝" else "❌ 未安裝"}")
            
            // One missing package is enough to flag an issue. For example, with GMS and the Google
            // app present but Google TTS absent, the issue is added here, but the block that needs
            // all three missing is skipped.
            if (!hasGoogleApp || !hasGoogleTTS || !hasGMS) {
                issues.add("缺少必要的Google服務")
                info.add("⚠️ 缺少關鍵Google服務，這是語音功能不可用的主要原因")
            }
            
            // 設備信息
            info.add("\n=== 設備信息 ===")
            info.add("製造商: ${android.os.Build.MANUFACTURER}")
            info.add("型號: ${android.os.Build.MODEL}")
            info.add("Android版本: ${android.os.Build.VERSION.RELEASE}")
            info.add("API級別: ${android.os.Build.VERSION.SDK_INT}")
            
            // 平板設備特殊檢查
            if (isTablet()) {
                info.add("\n📱 平板設備特殊檢查")
                info.add("⚠️ 檢測到平板設備")
                
                val manufacturer = android.os.Build.MANUFACTURER.lowercase()
                when {
                    manufacturer.contains("huawei") -> {
                        info.add("🔍 華為設備注意事項:")
                        info.add("  - 可能需要安裝HMS Core")
                        info.add("  - 部分型號需要手動安裝GMS")
                    }
                    manufacturer.contains("xiaomi") -> {
                        info.add("🔍 小米設備注意事項:")
                        info.add("  - 檢查MIUI是否限制語音功能")
                        info.add("  - 可能需要在設定中開啟Google服務")
                    }
                    manufacturer.contains("samsung") -> {
                        info.add("🔍 三星設備注意事項:")
                        info.add("  - 可嘗試使用Samsung語音服務")
                        info.add("  - Bixby可能與Google語音衝突")
                    }
                    manufacturer.contains("lenovo") || manufacturer.contains("asus") -> {
                        info.add("🔍 ${android.os.Build.MANUFACTURER}設備注意事項:")
                        info.add("  - 部分型號可能缺少完整GMS")
                        info.add("  - 建議從官方商店安裝語音服務")
                    }
                }
                
                info.add("建議檢查項目:")
                info.add("  - 某些平板可能沒有內建Google語音服務")
                info.add("  - 建議安裝Google App或語音服務")
                info.add("  - 檢查是否有藍牙或外接麥克風")
            }
            
            // 給出完整的解決方案
            info.add("\n=== 📋 完整解決方案指南 ===")
            
            // Repair guides are added only for the checks that failed. A missing microphone or a
            // missing recognition activity gets no guide of its own.
            if (!ttsAvailable) {
                info.add("🔊 TTS（文字轉語音）問題解決:")
                info.add("方法1 - 安裝Google TTS:")
                info.add("  1. 開啟Google Play商店")
                info.add("  2. 搜尋「Google Text-to-Speech」")
                info.add("  3. 安裝並更新到最新版本")
                info.add("  4. 重啟平板")
                info.add("")
                info.add("方法2 - 系統設定:")
                info.add("  1. 進入「設定」>「語言與輸入」")
                info.add("  2. 找到「文字轉語音輸出」或「TTS」")
                info.add("  3. 選擇「Google文字轉語音引擎」")
                info.add("  4. 下載中文語音包")
                info.add("")
                info.add("方法3 - 替代方案:")
                info.add("  • Samsung TTS (三星設備)")
                info.add("  • eSpeak TTS (開源選項)")
                info.add("  • Vocalizer TTS")
            }
            
            if (!sttAvailable) {
                info.add("🎤 語音識別（STT）問題解決:")
                info.add("方法1 - 安裝Google服務:")
                info.add("  1. 安裝「Google」應用")
                info.add("  2. 安裝「Google語音服務」")
                info.add("  3. 確保已登入Google帳號")
                info.add("  4. 開啟網路連接")
                info.add("")
                info.add("方法2 - 系統檢查:")
                info.add("  1. 進入「設定」>「應用程式」")
                info.add("  2. 找到「Google」或「語音服務」")
                info.add("  3. 確保已啟用且有權限")
                info.add("  4. 清除快取並重新啟動")
                info.add("")
                info.add("方法3 - 平板特殊設定:")
                info.add("  • 某些平板需要手動啟用語音功能")
                info.add("  • 檢查是否有「語音助理」設定")
                info.add("  • 嘗試連接外接麥克風")
            }
            
            if (!micPermission) {
                info.add("🔐 權限問題解決:")
                info.add("  1. 長按應用圖標 > 應用資訊")
                info.add("  2. 點擊「權限」")
                info.add("  3. 開啟「麥克風」權限")
                info.add("  4. 重新啟動應用")
            }
            
            // 大陸平板特殊解決方案
            if (!hasGoogleApp && !hasGoogleTTS && !hasGMS) {
                info.add("\n🇨🇳 大陸平板特殊解決方案:")
                info.add("檢測到您的設備可能是大陸平板（無Google服務）")
                info.add("")
                info.add("方案1 - 安裝國產替代服務:")
                info.add("  📱 語音識別替代:")
                info.add("    • 百度語音 (推薦)")
                info.add("    • 科大訊飛語音")
                info.add("    • 騰訊雲語音")
                info.add("  🔊 文字轉語音替代:")
                info.add("    • 百度TTS")
                info.add("    • 科大訊飛TTS")
                info.add("    • 小愛同學語音包")
                info.add("")
                info.add("方案2 - 手動安裝GMS (進階用戶):")
                info.add("  ⚠️ 風險操作，請謹慎進行")
                info.add("  1. 下載GMS安裝包")
                info.add("  2. 使用APK安裝器安裝")
                info.add("  3. 可能需要Root權限")
                info.add("")
                info.add("方案3 - 使用系統內建服務:")
                info.add("  • 檢查設定中的語音助手")
                info.add("  • 啟用廠商自帶的語音服務")
                info.add("  • 下載廠商語音包")
            }
            
            // These general steps and notes are added to every report that gets this far, whatever
            // the results.
            info.add("\n🔧 通用解決步驟:")
            info.add("1. 確保平板已連接網路")
            info.add("2. 重新啟動平板設備")
            info.add("3. 檢查系統更新")
            info.add("4. 如果是中國品牌平板，可能需要安裝GMS")
            info.add("5. 考慮使用藍牙耳機作為替代方案")
            
            info.add("\n⚠️  常見平板問題:")
            info.add("• 部分平板出廠時沒有Google移動服務")
            info.add("• 某些廠商定制系統可能限制語音功能")
            info.add("• 內建麥克風品質可能影響識別效果")
            info.add("• 建議使用有線或藍牙麥克風獲得更好效果")
            info.add("• 大陸平板通常需要使用國產語音服務替代方案")
            
        } catch (e: Exception) {
            issues.add("診斷過程發生錯誤: ${e.message}")
            info.add("❌ 診斷過程發生錯誤: ${e.message}")
            Log.e(TAG, "Diagnostic error", e)
        }
        
        // Healthy means no issues were recorded. For example, a device with only Google TTS
        // missing still returns false because of the Google-services issue.
        return DiagnosticReport(issues.isEmpty(), info)
    }
    
    private suspend fun checkTTSAvailability(): Boolean {
        return try {
            // Suspends until the init listener resumes the continuation with whether the engine
            // reported SUCCESS. The engine is shut down only then: shut down earlier, it never
            // reports back.
            suspendCoroutine { continuation ->
                var tts: TextToSpeech? = null
                // The constructor starts connecting to the default engine. The lambda is the init
                // listener and gets SUCCESS or an error status once that attempt finishes.
                tts = TextToSpeech(context) { status ->
                    continuation.resume(status == TextToSpeech.SUCCESS)
                    
                    try {
                        tts?.shutdown()
                    } catch (e: Exception) {
                        Log.w(TAG, "TTS cleanup error", e)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from creating the engine is logged, and the check counts as unavailable
            // instead of failing the whole diagnostic.
            Log.e(TAG, "TTS availability check failed", e)
            false
        }
    }
    
    private fun getTTSEngines(): List<String> {
        return try {
            // This action string is the one text-to-speech engine services declare, so each
            // matching service is reported by its package name.
            val intent = android.content.Intent("android.intent.action.TTS_SERVICE")
            val services = context.packageManager.queryIntentServices(intent, 0)
            services.map { it.serviceInfo.packageName }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get TTS engines", e)
            // A failed query gives an empty list, which the caller shows as zero engines.
            emptyList()
        }
    }
    
    private fun isTablet(): Boolean {
        val configuration = context.resources.configuration
        // Uses the smallest width, so the result does not change with orientation. At 600dp the
        // device counts as a tablet; at 599dp it does not.
        return (configuration.smallestScreenWidthDp >= 600)
    }
    
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // Only the exception matters here. The returned info is ignored, and a missing package
            // makes getPackageInfo throw NameNotFoundException.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            false
        }
    }
}
