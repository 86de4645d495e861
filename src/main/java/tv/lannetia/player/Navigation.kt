/*
 * Draws the section rail and the header above the workspace. The rail turns each Section entry
 * into a button that reports the choice through selectSection, and the header only shows the text
 * it is given.
 */
package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The section rail: one button per [Section], in entry order, the current one selected. */
@Composable
internal fun Navigation(uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel, modifier: Modifier) {
    Column(modifier.background(colors.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvText("TVUE", colors, Modifier.padding(bottom = 16.dp), size = 28.sp, color = colors.accent, bold = true)
        // Buttons follow the declaration order of Section, so adding an entry adds a rail button.
        // The button equal to uiState.section is marked selected.
        Section.entries.forEach { section ->
            TvButton(
                "${section.symbol}  ${section.label}", colors, Modifier.fillMaxWidth(),
                selected = uiState.section == section,
            ) { viewModel.selectSection(section) }
        }
    }
}

/** The section [title] and the library [status] line above the workspace. */
@Composable
internal fun Header(title: String, status: String, colors: Palette) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp)) {
        TvText(title, colors, size = 32.sp, bold = true)
        TvText(status, colors, color = colors.muted)
    }
}
