/*
 * Draws the movie and series catalogue, the search results and the episode side panel from the
 * view model's UI state. CatalogueScreen and SearchScreen both hand their tiles to TitleGrid,
 * which shows uiState.movies or uiState.series as given and does not filter by category or search
 * text itself. Each user action goes straight to the view model through setCategory, setSearch,
 * openSeries or closeEpisodes, and these composables keep no remembered state of their own.
 */
package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Movies or Series: category chips ("All" first) and the filtered titles. A series opens its
 * episodes; movies are listed only, as there is no film playback.
 */
@Composable
internal fun CatalogueScreen(series: Boolean, uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The series flag picks which category list feeds the chips, so one screen serves both
        // sections.
        val categories = if (series) uiState.seriesCategories else uiState.movieCategories
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The leading empty entry is the All chip. ifEmpty labels it "All", and choosing it
            // passes the empty string to setCategory, so it shows as selected while
            // uiState.category is empty.
            items(listOf("") + categories) { category ->
                TvButton(category.ifEmpty { "All" }, colors, selected = uiState.category == category) {
                    viewModel.setCategory(category)
                }
            }
        }
        // This note appears only in the Movies section, because movie tiles below can be focused
        // but not opened.
        if (!series) TvText("Movies are listed only; film playback is not available.", colors, color = colors.muted)
        TitleGrid(series, uiState, colors, viewModel)
    }
}

/** Search: a text field (the view model waits for a pause in typing) and matching movies and series. */
@Composable
internal fun SearchScreen(uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BasicTextField(
            uiState.search, viewModel::setSearch,
            Modifier.width(640.dp).background(colors.raised, TvShape).padding(14.dp).testTag("search"),
            textStyle = TextStyle(color = colors.text, fontSize = 22.sp), singleLine = true,
            cursorBrush = SolidColor(colors.accent),
        )
        // The No matches card replaces both grids only when both lists are empty. If just one list
        // is empty, its TitleGrid shows its own Nothing here card next to the other grid.
        if (uiState.movies.isEmpty() && uiState.series.isEmpty()) {
            HonestState("No matches", "Nothing in the library matches \"${uiState.search}\".", colors)
        } else {
            // weight(1f) on each grid splits the height left under the text field equally between
            // movies and series.
            TitleGrid(false, uiState, colors, viewModel, Modifier.weight(1f))
            TitleGrid(true, uiState, colors, viewModel, Modifier.weight(1f))
        }
    }
}

/** Movie or series tiles; QUALITY mode adds the synopsis. */
@Composable
private fun TitleGrid(
    series: Boolean, uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel, modifier: Modifier = Modifier,
) {
    // Movies and series are reduced to one shape, Triple(id, title, category) paired with the
    // synopsis, so one tile body serves both: first is the id, second the title, third the
    // category.
    val titles = if (series) uiState.series.map { Triple(it.id, it.title, it.category) to it.synopsis }
    else uiState.movies.map { Triple(it.id, it.title, it.category) to it.synopsis }
    // HonestState returns Unit, so this line draws the card and leaves before any grid is built.
    if (titles.isEmpty()) return HonestState("Nothing here", "No titles in this category.", colors)
    // Adaptive(300.dp) fits as many columns of at least 300 dp as the width allows. At a width of
    // 1000 dp with 10 dp spacing this gives 3 columns, since 3 × 300 + 2 × 10 = 920 fits, while 4
    // columns would need 1230.
    LazyVerticalGrid(GridCells.Adaptive(300.dp), modifier, horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(titles) { (title, synopsis) ->
            val tile = Modifier.background(colors.surface, TvShape)
            // Series tiles open the episode panel by id. Movie tiles are only focusable, so the
            // remote can land on them but selecting one does nothing.
            Column((if (series) tile.clickable { viewModel.openSeries(title.first) } else tile.focusable()).padding(12.dp)) {
                TvText(title.second, colors, bold = true)
                TvText(title.third, colors, size = 14.sp, color = colors.accent)
                if (uiState.presentationMode == PresentationMode.QUALITY) TvText(synopsis, colors, size = 14.sp, color = colors.muted)
            }
        }
    }
}

/** The episodes of the opened series, with Close. */
@Composable
internal fun EpisodePanel(uiState: TVUEUiState, colors: Palette, viewModel: TVUEViewModel, modifier: Modifier) {
    Column(modifier.width(480.dp).fillMaxHeight().background(colors.surface).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvText("Episodes", colors, size = 24.sp, bold = true)
        TvButton("Close", colors) { viewModel.closeEpisodes() }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by episode id, which must be unique in the list because LazyColumn
            // rejects duplicate keys. The label has no zero padding, so season 1 episode 12 reads
            // "S1E12 · " followed by the title.
            items(uiState.episodes, key = { it.id }) { episode ->
                TvText("S${episode.seasonNumber}E${episode.episodeNumber} · ${episode.title}", colors,
                    Modifier.fillMaxWidth().focusable())
            }
        }
    }
}
