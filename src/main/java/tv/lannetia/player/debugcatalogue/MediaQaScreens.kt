/*
 * Draws the VOD and series tabs from the shared DebugCatalogueUiState and sends selections and
 * page changes to the view model. Both tabs reuse one category panel and one item-paging row. The
 * media category and item offsets in the state therefore page whichever tab is showing. The series
 * tab drills down in steps: picking a series and then a season each goes through the view model,
 * whose updated state fills the next column.
 */
package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** VOD tab: a page of VOD categories and a page of the selected category's items. */
@Composable
internal fun VodQaScreen(state: DebugCatalogueUiState, viewModel: DebugCatalogueViewModel) {
    // The category panel has a fixed width and the item panel takes the rest of the row.
    Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        MediaCategoryPanel(state, viewModel)
        QaPanel(Modifier.weight(1f)) {
            MediaPaging(state, viewModel)
            LazyColumn(Modifier.testTag("vodItems"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.vodItems, key = { it.id.toString() }) { item ->
                    Column {
                        QaText(item.name, bold = true)
                        // Joins whichever of year, minutes, genre and rating are present with " ·
                        // ", skipping nulls. Duration is whole minutes rounded down. For example,
                        // 5430 seconds gives "90 min", and the line reads "2001 · 90 min · Drama"
                        // when the rating is null. With every field null, an empty line is still
                        // drawn.
                        QaText(
                            listOfNotNull(
                                item.releaseYear?.toString(),
                                item.durationSeconds?.let { "${it / 60} min" },
                                item.genre,
                                item.rating?.let { "rating $it" },
                            ).joinToString(" · "),
                            muted = true,
                        )
                        // A blank synopsis is left out instead of drawing an empty line.
                        if (item.synopsis.isNotBlank()) QaText(item.synopsis, muted = true, size = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Series tab: a page of series categories, the selected category's series, the selected series'
 * seasons and the selected season's episodes.
 */
@Composable
internal fun SeriesQaScreen(state: DebugCatalogueUiState, viewModel: DebugCatalogueViewModel) {
    Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        MediaCategoryPanel(state, viewModel)
        QaPanel(Modifier.width(420.dp)) {
            MediaPaging(state, viewModel)
            LazyColumn(Modifier.testTag("seriesItems"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A series is highlighted when its id equals the selected series id in the state.
                items(state.seriesItems, key = { it.id.toString() }) { series ->
                    QaButton(series.name, series.id == state.selectedSeries, { viewModel.selectSeries(series) })
                }
            }
        }
        QaPanel(Modifier.width(300.dp)) {
            LazyColumn(Modifier.testTag("seasons"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.seasons, key = { it.id.toString() }) { season ->
                    val episodes = season.episodeCount?.let { " ($it episodes)" }.orEmpty()
                    QaButton("${season.seasonNumber}. ${season.name}$episodes", season.id == state.selectedSeason, { viewModel.selectSeason(season) })
                }
            }
        }
        QaPanel(Modifier.weight(1f)) {
            LazyColumn(Modifier.testTag("episodes"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.episodes, key = { it.id.toString() }) { episode ->
                    Column {
                        QaText("${episode.episodeNumber}. ${episode.title}", bold = true)
                        // No duration line is drawn when the duration is unknown. Otherwise it
                        // shows whole minutes rounded down, for example 2700 seconds gives "45
                        // min".
                        episode.durationSeconds?.let { QaText("${it / 60} min", muted = true) }
                        if (episode.synopsis.isNotBlank()) QaText(episode.synopsis, muted = true, size = 14.sp)
                    }
                }
            }
        }
    }
}

/** The media categories of the current tab with their page buttons. */
@Composable
private fun MediaCategoryPanel(state: DebugCatalogueUiState, viewModel: DebugCatalogueViewModel) {
    // The previous and next buttons are the first and last list items, so they scroll with the
    // categories instead of staying pinned.
    QaPanel(Modifier.width(300.dp)) {
        LazyColumn(Modifier.testTag("mediaCategories"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                // Same rule as the item pager: previous needs an offset above zero, and next needs
                // a known next offset.
                QaButton(label = "Categories previous", enabled = state.mediaCategoryOffset > 0, onClick = viewModel::previousMediaCategoryPage)
            }
            items(state.mediaCategories, key = { it.id.toString() }) { category ->
                QaButton(category.name, category.id == state.selectedMediaCategory, { viewModel.selectMediaCategory(category) })
            }
            item {
                QaButton(label = "Categories next", enabled = state.mediaCategoryNextOffset != null, onClick = { viewModel.nextMediaCategoryPage() })
            }
        }
    }
}

/** Previous/next buttons for the item page, with the loading flag. */
@Composable
private fun MediaPaging(state: DebugCatalogueUiState, viewModel: DebugCatalogueViewModel) {
    // Both tabs use this row, so it pages whichever item list the current tab shows, using the
    // media offsets in the state.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        QaButton(label = "Items previous", enabled = state.mediaOffset > 0, onClick = viewModel::previousMediaPage)
        QaButton(label = "Items next", enabled = state.mediaNextOffset != null, onClick = { viewModel.nextMediaPage() })
        if (state.loadingDetail) QaText("Loading…", muted = true)
    }
}
