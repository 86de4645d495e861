/*
 * Lays out the live tab as three side-by-side panels: categories, channels, and a player area with
 * transport buttons and the programme list. Everything shown is read from one
 * DebugCatalogueUiState and one PlaybackState. Every click, focus and search edit is passed to the
 * view model. The screen keeps no state of its own, so the view model's next state drives what
 * appears after each action.
 */
package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import tv.lannetia.player.domain.playback.PlaybackState

/**
 * Live tab: a page of categories, the selected category's channels with search and paging, and
 * the player with its controls and the focused channel's programmes. Focusing a channel shows its
 * programmes; clicking it plays it with the shown page as the queue.
 */
@Composable
internal fun LiveQaScreen(
    state: DebugCatalogueUiState,
    playback: PlaybackState,
    player: Player,
    viewModel: DebugCatalogueViewModel,
) {
    Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        QaPanel(Modifier.width(300.dp)) {
            LazyColumn(Modifier.testTag("liveCategories"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The page entries come from helpers whose result is called with this item's
                // scope. Fixed string keys keep them apart from the category items, which are
                // keyed by id.
                item(key = "previous") { LiveCategoryPreviousItem(state, viewModel).invoke(this) }
                // Keys are the category ids as strings, so a category keeps its item identity when
                // the list changes. LazyColumn needs keys that are unique within the list.
                items(state.liveCategories, key = { it.id.toString() }) { category ->
                    QaButton(category.name, category.id == state.selectedLiveCategory, { viewModel.selectLiveCategory(category) })
                }
                item(key = "next") { LiveCategoryNextItem(state, viewModel).invoke(this) }
            }
        }
        QaPanel(Modifier.width(520.dp)) {
            QaText("Search channels", muted = true)
            QaField(state.liveSearch, viewModel::searchLive, Modifier.testTag("liveSearch"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Previous is enabled only past the first page (offset above zero). Next is
                // enabled only while the state holds a next offset.
                QaButton(label = "Channels previous", enabled = state.liveOffset > 0, onClick = viewModel::previousLivePage)
                QaButton(label = "Channels next", enabled = state.liveNextOffset != null, onClick = { viewModel.nextLivePage() })
                if (state.loadingDetail) QaText("Loading…", muted = true)
            }
            LazyColumn(Modifier.testTag("liveChannels"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.liveChannels, key = { it.id.toString() }) { channel ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The filled star marks a favourite. The test tag uses the channel name,
                        // so two channels with the same name on one page share a tag.
                        QaButton(
                            if (channel.favourite) "★" else "☆",
                            onClick = { viewModel.toggleFavourite(channel) },
                            modifier = Modifier.testTag("favourite:${channel.name}"),
                        )
                        // The label joins the channel number and name with a space and leaves out
                        // a null number. For example, number "7" and name "News" give "7 News",
                        // and a null number gives just "News".
                        QaButton(
                            listOfNotNull(channel.channelNumber, channel.name).joinToString(" "),
                            channel.id == state.selectedLiveChannel,
                            { viewModel.openLive(channel) },
                            modifier = Modifier.testTag("channel:${channel.name}"),
                            onFocused = { viewModel.selectLiveChannel(channel) },
                        )
                    }
                }
            }
        }
        // Weight 1f gives this panel whatever width remains after the 300 dp and 520 dp panels and
        // the 12 dp gaps.
        QaPanel(Modifier.weight(1f)) {
            // There is no video view on this host; the player renders nowhere and the area shows
            // the phase instead.
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                QaText(playbackLabel(playback.phase), Modifier.testTag("phase"), size = 22.sp)
            }
            // These buttons are not gated on the playback phase here, so they stay clickable in
            // every phase.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                QaButton("Previous", onClick = viewModel::previousLive)
                QaButton("Next", onClick = viewModel::nextLive)
                QaButton("Pause", onClick = viewModel::pause)
                QaButton("Resume", onClick = viewModel::resume)
                QaButton("Retry", onClick = viewModel::retry)
                QaButton("Stop", onClick = viewModel::stop)
            }
            LazyColumn(Modifier.testTag("programmes")) {
                items(state.programmes, key = { it.id.toString() }) { programme ->
                    Column {
                        // Start and end are epoch seconds shown in UTC. For example, 3600 and 5400
                        // with title "News" give "01:00–01:30  News".
                        QaText("${clock(programme.startUtc)}–${clock(programme.endUtc)}  ${programme.title}")
                        if (programme.description.isNotBlank()) QaText(programme.description, muted = true, size = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * DateTimeFormatter is immutable, so one instance serves every call. The UTC zone is required
 * because an Instant has no hour field without a zone.
 */
private val clockFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC)

/** Epoch seconds as a UTC wall-clock time, e.g. 0 gives "00:00". */
private fun clock(epochSeconds: Long): String = clockFormat.format(Instant.ofEpochSecond(epochSeconds))
