package tv.lannetia.player

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so nothing outside Palette.kt can construct or read it.
 */
private data class Palette(
    val background: Color,
    val surface: Color,
    val raised: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val focus: Color,
    val selected: Color,
    val danger: Color,
)
