package tv.lannetia.player

import androidx.compose.ui.graphics.Color

/**
 * Internal to the app module: the screens read it, and only [paletteFor] builds it.
 */
internal data class Palette(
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

/** The theme names Settings offers; an unknown name falls back to the first. */
internal val ThemeNames = listOf("TVUE Default", "Midnight", "High Contrast")

/** The four accents that [TVUEViewModel.cycleAccent] steps through. */
private val Accents = listOf(Color(0xFF59E2C3), Color(0xFFF6C85F), Color(0xFF8AB4FF), Color(0xFFFF8FB1))

/**
 * Builds the palette for a theme, an accent index (0–3, wrapped) and a presentation mode:
 * PERFORMANCE draws raised parts flat, QUALITY strengthens the selection tint.
 */
internal fun paletteFor(themeName: String, accentIndex: Int, mode: PresentationMode): Palette {
    val accent = Accents[accentIndex.mod(Accents.size)]
    val base = when (themeName) {
        "Midnight" -> Palette(Color(0xFF000000), Color(0xFF0B0F16), Color(0xFF151C28), Color(0xFFE8EEF6),
            Color(0xFF8796A8), accent, Color(0xFFF6C85F), accent, Color(0xFFFF7676))
        "High Contrast" -> Palette(Color(0xFF000000), Color(0xFF000000), Color(0xFF202020), Color(0xFFFFFFFF),
            Color(0xFFD0D0D0), accent, Color(0xFFFFFF00), accent, Color(0xFFFF4040))
        else -> Palette(Color(0xFF080C12), Color(0xFF111A27), Color(0xFF1A2637), Color(0xFFF3F7FC),
            Color(0xFF9DADBF), accent, Color(0xFFF6C85F), accent, Color(0xFFFF7676))
    }
    return base.copy(
        raised = if (mode == PresentationMode.PERFORMANCE) base.surface else base.raised,
        selected = accent.copy(alpha = if (mode == PresentationMode.QUALITY) 0.45f else 0.25f),
    )
}
