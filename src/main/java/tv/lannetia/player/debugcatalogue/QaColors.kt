package tv.lannetia.player.debugcatalogue

import androidx.compose.ui.graphics.Color

/**
 * Palette for the debug catalogue screens; colors are ARGB literals with full alpha, private to
 * this file.
 */
private object QaColors {
    val background = Color(0xFF080C12)
    val surface = Color(0xFF111A27)
    val raised = Color(0xFF1A2637)
    val text = Color(0xFFF3F7FC)
    val muted = Color(0xFF9DADBF)
    val accent = Color(0xFF59E2C3)
    val focus = Color(0xFFF6C85F)
    val danger = Color(0xFFFF7676)
}
