/*
 * Lays out the debug catalogue screen: a header, a row of section buttons and the body for the
 * chosen section. Both State holders are read with .value during composition, so a change to
 * either recomposes this content. Section clicks go to viewModel.selectSection, and the body shown
 * follows state.value.section. Only the live body gets the player and playback state.
 */
package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import tv.lannetia.player.domain.playback.PlaybackState

internal class DebugCatalogueAppContent(
    private val selectProfile: () -> Unit,
    private val player: Player,
    private val viewModel: DebugCatalogueViewModel,
    private val state: State<DebugCatalogueUiState>,
    private val playbackState: State<PlaybackState>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Column(
            modifier = Modifier.fillMaxSize().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header gets both state snapshots and the selectProfile callback, which this
            // class never calls itself.
            QaHeader(state.value, playbackState.value, selectProfile)
            // One button per section; the current section is shown as selected
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Entries come in declaration order, so the buttons follow the enum's order and
                // use each constant's raw name as the label.
                DebugCatalogueSection.entries.forEach { section ->
                    QaButton(section.name, state.value.section == section, { viewModel.selectSection(section) })
                }
            }
            // A when over an enum subject must cover every entry, so adding a section to
            // DebugCatalogueSection needs a new branch here.
            when (state.value.section) {
                DebugCatalogueSection.LIVE -> LiveQaScreen(state.value, playbackState.value, player, viewModel)
                DebugCatalogueSection.VOD -> VodQaScreen(state.value, viewModel)
                DebugCatalogueSection.SERIES -> SeriesQaScreen(state.value, viewModel)
            }
        }
    }
}
