/*
 * Lays out the Live TV screen: a column of channel groups beside a stack made of the player panel,
 * the guide move buttons, an hour ruler and one GuideLane per channel of the selected group. The
 * guide window starts at uiState.guideStartUtc and spans GuideHours hours. The ruler and every
 * lane place items from that start at HourWidth per hour, so labels and programme blocks line up.
 * Actions go to the view model through selectGroup, moveGuide, returnToNow, play, toggleFavourite
 * and setFullscreen.
 */
package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import tv.lannetia.player.data.GuideChannel
import tv.lannetia.player.domain.playback.PlaybackState

/** Width of one guide hour. */
private val HourWidth = 240.dp
private val ChannelWidth = 260.dp
/** Hours the guide shows from its start. */
private const val GuideHours = 4
/**
 * Formats epoch instants as local wall-clock hours in the system zone. The zone is needed because
 * an Instant has no date or time fields of its own to format.
 */
private val HourFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * Live TV: the channel groups, the player, and the guide of the chosen group with its ±1 h and
 * "Now" moves. A channel plays when clicked; ★ toggles it as a favourite.
 */
@Composable
internal fun LiveScreen(
    uiState: TVUEUiState,
    player: Player,
    playback: PlaybackState,
    colors: Palette,
    viewModel: TVUEViewModel,
) {
    Row(Modifier.fillMaxSize().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LazyColumn(Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(uiState.groups, key = { it.id }) { group ->
                TvButton(group.name, colors, Modifier.fillMaxWidth(), selected = uiState.selectedGroup == group.id) {
                    viewModel.selectGroup(group.id)
                }
            }
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PlayerPanel(
                player, playback, uiState.playingTitle, colors, Modifier.width(560.dp).height(300.dp),
                fullscreen = false, onToggleFullscreen = { viewModel.setFullscreen(true) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // moveGuide takes seconds, so ±3 600 shifts the window by one hour.
                TvButton("◀ −1h", colors) { viewModel.moveGuide(-3_600) }
                TvButton("Now", colors) { viewModel.returnToNow() }
                TvButton("+1h ▶", colors) { viewModel.moveGuide(3_600) }
            }
            // The ruler starts past the lane's fixed columns: 260 dp channel button + 6 dp gap +
            // 48 dp star + 6 dp gap = 320 dp = ChannelWidth + 60 dp. Each label therefore sits
            // above its hour of programmes.
            Row(Modifier.padding(start = ChannelWidth + 60.dp)) {
                // Label i is guideStartUtc plus i hours, so a start of 18:00 local time gives
                // 18:00, 19:00, 20:00 and 21:00. The 3_600L literal keeps the sum in Long.
                repeat(GuideHours) { hour ->
                    TvText(
                        HourFormat.format(Instant.ofEpochSecond(uiState.guideStartUtc + hour * 3_600L)), colors,
                        Modifier.width(HourWidth), color = colors.muted,
                    )
                }
            }
            if (uiState.guide.isEmpty()) {
                HonestState("No channels", "This group has no channels to show.", colors)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(uiState.guide, key = { it.channel.id }) { lane ->
                        GuideLane(lane, lane.channel.id in uiState.favourites, uiState.guideStartUtc, colors, viewModel)
                    }
                }
            }
        }
    }
}

/** One channel: its button (plays it), the favourite star and its programmes placed by time. */
@Composable
private fun GuideLane(lane: GuideChannel, favourite: Boolean, start: Long, colors: Palette, viewModel: TVUEViewModel) {
    Row(Modifier.height(48.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // When a channel number is present it is prefixed with two spaces after it, as in "101
        // News"; a null number adds nothing.
        val number = lane.channel.channelNumber?.let { "$it  " }.orEmpty()
        TvButton("$number${lane.channel.name}", colors, Modifier.width(ChannelWidth).testTag("channel:${lane.channel.id}")) {
            viewModel.play(lane)
        }
        TvButton(if (favourite) "★" else "☆", colors, Modifier.width(48.dp).testTag("favourite:${lane.channel.id}"), selected = favourite) {
            viewModel.toggleFavourite(lane.channel.id)
        }
        Box(Modifier.width(HourWidth * GuideHours).fillMaxHeight()) {
            // The visible window ends at start plus 4 × 3 600 = 14 400 seconds.
            val end = start + GuideHours * 3_600L
            // Keeps only programmes that overlap the window, so one that ends exactly at start or
            // begins exactly at end is dropped. take(6) then caps each lane at the first six
            // overlapping programmes in list order.
            lane.programmes.filter { it.endUtc > start && it.startUtc < end }.take(6).forEach { programme ->
                val from = maxOf(programme.startUtc, start)
                val to = minOf(programme.endUtc, end)
                // Offset and width convert seconds to HourWidth per hour. A programme from 30 min
                // before start to 60 min after draws at offset 0 with width 240 dp. One from +90
                // min to +120 min draws at offset 360 dp with width 120 dp.
                Box(
                    Modifier.offset(x = HourWidth * ((from - start) / 3_600f)).width(HourWidth * ((to - from) / 3_600f))
                        .fillMaxHeight().padding(end = 2.dp).background(colors.surface, TvShape).padding(6.dp),
                ) { TvText(programme.title, colors, size = 14.sp) }
            }
        }
    }
}
