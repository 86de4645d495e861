/*
 * Provides two status visuals. HonestState is a bordered card with a title and a message, used for
 * empty lists and failures. ImportOverlay is a dimming layer that shows the import status text and
 * the progress from the UI state.
 */
package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A card that says plainly what is (not) there: an empty list, or a failure over the screen. */
@Composable
internal fun HonestState(title: String, message: String, colors: Palette, modifier: Modifier = Modifier) {
    // The outer padding comes before the background, which leaves a 24 dp margin outside the card;
    // the second padding of 20 dp sits inside the danger-coloured border.
    Column(
        modifier.padding(24.dp).background(colors.raised, TvShape).border(1.dp, colors.danger, TvShape)
            .padding(20.dp),
    ) {
        TvText(title, colors, size = 22.sp, bold = true)
        TvText(message, colors, color = colors.muted)
    }
}

/** Covers the workspace while the bundled library is imported: status, percentage and a bar. */
@Composable
internal fun ImportOverlay(uiState: TVUEUiState, colors: Palette) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(560.dp).background(colors.surface, TvShape).padding(24.dp)) {
            TvText(uiState.status, colors, size = 22.sp)
            TvText("${uiState.importProgress}%", colors, color = colors.muted)
            Box(Modifier.padding(top = 12.dp).fillMaxWidth().height(8.dp).background(colors.raised)) {
                // The fill fraction is the progress clamped to 0..100, divided by 100: 45 fills
                // 0.45 of the track, 130 fills all of it and -5 leaves it empty. The percentage
                // text above shows the raw value.
                Box(Modifier.fillMaxWidth(uiState.importProgress.coerceIn(0, 100) / 100f).height(8.dp).background(colors.accent))
            }
        }
    }
}
