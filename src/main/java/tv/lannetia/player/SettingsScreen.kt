/*
 * Draws the settings controls and forwards each choice to the view model through setTheme,
 * cycleAccent, setPresentationMode and importFixtures. The selected states come from the UI state.
 */
package tv.lannetia.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Theme, accent (four, cycling), presentation mode, and re-import of the bundled library. */
@Composable
internal fun SettingsScreen(uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel) {
    Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TvText("Theme", colors, color = colors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeNames.forEach { name ->
                TvButton(name, colors, selected = uiState.themeName == name) { viewModel.setTheme(name) }
            }
        }
        // accentIndex is zero-based, so index 0 reads "Accent 1/4"; the 4 is fixed text.
        TvButton("Accent ${uiState.accentIndex + 1}/4", colors) { viewModel.cycleAccent() }
        TvText("Presentation", colors, color = colors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels come from the enum names, so QUALITY becomes "Quality", and a new
            // PresentationMode entry gets its own button.
            PresentationMode.entries.forEach { mode ->
                TvButton(mode.name.lowercase().replaceFirstChar { it.uppercase() }, colors,
                    selected = uiState.presentationMode == mode) { viewModel.setPresentationMode(mode) }
            }
        }
        TvButton("Re-import local library", colors) { viewModel.importFixtures() }
    }
}
