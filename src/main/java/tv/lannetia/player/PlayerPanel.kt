/*
 * Draws the player card: a black panel with the title centred in the space above a status row. The
 * status row names the current playback phase and holds the fullscreen toggle. The caller decides
 * the size and what the toggle does, and the phase text comes from phaseLabel.
 */
package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import tv.lannetia.player.domain.playback.PlaybackPhase
import tv.lannetia.player.domain.playback.PlaybackState

/**
 * The player: a plain video area (there is no Android video view here; [player] renders nowhere)
 * with the channel [title], the playback phase and the fullscreen toggle.
 */
@Composable
internal fun PlayerPanel(
    player: Player,
    playback: PlaybackState,
    title: String,
    colors: Palette,
    modifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    onToggleFullscreen: () -> Unit,
) {
    Column(modifier.background(Color.Black, TvShape).padding(16.dp).testTag("player")) {
        // weight(1f) gives the title box all the height left over after the status row.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            TvText(title, colors, size = if (fullscreen) 40.sp else 24.sp, bold = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val phase = playback.phase
            // Only Failed is drawn in the danger colour; every other phase is muted.
            TvText(
                phaseLabel(phase), colors, Modifier.weight(1f).testTag("phase"),
                color = if (phase is PlaybackPhase.Failed) colors.danger else colors.muted,
            )
            // The same callback serves both labels, and the caller decides whether it enters or
            // leaves fullscreen.
            TvButton(if (fullscreen) "Exit fullscreen" else "Fullscreen", colors, onClick = onToggleFullscreen)
        }
    }
}

/** What the panel says for each phase; failures show their safe message only. */
private fun phaseLabel(phase: PlaybackPhase): String = when (phase) {
    // This when has no else branch, so it must cover every PlaybackPhase and a new phase needs a
    // label here. Retrying with attempt 2 and maximumAttempts 5 reads "Retrying 2 of 5".
    PlaybackPhase.Idle -> "Idle"
    PlaybackPhase.Preparing -> "Preparing"
    PlaybackPhase.Buffering -> "Buffering"
    PlaybackPhase.Playing -> "Playing"
    PlaybackPhase.Paused -> "Paused"
    PlaybackPhase.Stopped -> "Stopped"
    is PlaybackPhase.Retrying -> "Retrying ${phase.attempt} of ${phase.maximumAttempts}"
    is PlaybackPhase.Failed -> phase.failure.safeMessage
}
