/*
 * Chooses on every recomposition between a fullscreen player and a workspace with navigation,
 * reading playback and UI values from the two Compose State holders. The same Player object goes
 * to the fullscreen PlayerPanel and to the live screen. User actions go back through the view
 * model, which updates those states and so drives the next layout choice.
 */
package tv.lannetia.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import tv.lannetia.player.domain.playback.PlaybackState

/**
 * The app's stage: fullscreen video, or the section workspace beside the
 * Navigation. Both paths share the same [playbackPlayer]; the workspace shows
 * the screen for the current [Section].
 */
internal class TVUEAppBoxContent(
    private val playbackPlayer: Player,
    private val colors: Palette,
    private val viewModel: TVUEViewModel,
    private val playback: State<PlaybackState>,
    private val uiState: State<TVUEUiState>,
) {

    @Composable
    fun content() {
        // Fullscreen needs both the flag and a non-null channel id; with the flag set but no
        // channel, the workspace is shown instead.
        if (playback.value.fullscreen && playback.value.channelId != null) {
            // Keyed on viewModel so the lambda keeps its identity across recompositions while the
            // view model stays the same.
            val exitFullscreen = remember(viewModel) { { viewModel.setFullscreen(false) } }
            PlayerPanel(
                playbackPlayer, playback.value, uiState.value.playingTitle, colors,
                Modifier.fillMaxSize(), fullscreen = true, onToggleFullscreen = exitFullscreen
            )
        } else Row(Modifier.fillMaxSize()) {
            Navigation(uiState.value, colors, viewModel, Modifier.width(224.dp).fillMaxHeight())
            Column(Modifier.fillMaxSize()) {
                Header(uiState.value.section.label, uiState.value.status, colors)
                // Box draws its children in order, so the import overlay, error message and
                // episode panel added after the section screen are drawn over it.
                Box(Modifier.fillMaxSize()) {
                    when (uiState.value.section) {
                        Section.LIVE -> LiveScreen(uiState.value, playbackPlayer, playback.value, colors, viewModel)
                        Section.SEARCH -> SearchScreen(uiState.value, colors, viewModel)
                        // Movies and series share one catalogue screen; the first argument is
                        // false here and true for series.
                        Section.MOVIES -> CatalogueScreen(false, uiState.value, colors, viewModel)
                        Section.SERIES -> CatalogueScreen(true, uiState.value, colors, viewModel)
                        Section.SETTINGS -> SettingsScreen(uiState.value, colors, viewModel)
                    }
                    if (uiState.value.importing) ImportOverlay(uiState.value, colors)
                    uiState.value.error?.let { HonestState("Playback or data failure", it, colors, Modifier.align(Alignment.BottomCenter)) }
                    // The episode panel shows only while the episode list is non-empty, pinned to
                    // the right edge.
                    if (uiState.value.episodes.isNotEmpty())
                        EpisodePanel(uiState.value, colors, viewModel, Modifier.align(Alignment.CenterEnd))
                }
            }
        }
    }

}
