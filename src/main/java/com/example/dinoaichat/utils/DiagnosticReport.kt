package com.example.dinoaichat.utils

/**
 * The result of VoiceDiagnostic.runFullDiagnostic: passed when no issue was found, and every
 * readable line of the run, guidance included, in display order.
 */
data class DiagnosticReport(
    val passed: Boolean,
    val info: List<String>
)
