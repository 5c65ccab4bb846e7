package com.example.dinoaichat.utils

import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat

object PermissionChecker {

    /**
     * Kiểm tra và báo cáo tình trạng permissions và hardware
     */
    fun checkAllPermissions(context: Context): String {
        // Each check appends one "label: true/false" line. A failed recognizer creation adds an
        // extra error line before its own result line.
        val report = StringBuilder()

        report.appendLine("=== 權限和設備檢查 ===")

        // 1. Kiểm tra permission RECORD_AUDIO
        val hasAudioPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        report.appendLine("RECORD_AUDIO權限: $hasAudioPermission")

        // 2. Kiểm tra khả năng nhận diện giọng nói
        val canRecognizeSpeech = SpeechRecognizer.isRecognitionAvailable(context)
        report.appendLine("語音識別可用: $canRecognizeSpeech")

        // 3. Kiểm tra microphone
        val hasMicrophone = context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        report.appendLine("麥克風硬體: $hasMicrophone")

        // 4. Kiểm tra quyền network
        val hasInternetPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
        report.appendLine("網路權限: $hasInternetPermission")

        // 5. Thử tạo SpeechRecognizer để kiểm tra
        var canCreateRecognizer = false
        try {
            // Creation is tried separately because availability does not prove creation works. The
            // recognizer is destroyed at once so nothing stays bound. On exception the flag stays
            // false.
            val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
            canCreateRecognizer = recognizer != null
            recognizer?.destroy()
        } catch (e: Exception) {
            report.appendLine("創建SpeechRecognizer錯誤: ${e.message}")
        }
        report.appendLine("可以創建SpeechRecognizer: $canCreateRecognizer")

        report.appendLine("=========================")

        return report.toString()
    }
}
