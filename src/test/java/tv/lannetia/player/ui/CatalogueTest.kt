/*
 * Drives MainActivity's catalogue screens through TvScreen as a remote would. The tests open
 * sections by clicking or with the D-pad, filter movies by category, open and close a series'
 * episodes, type into search, and change theme, accent and presentation mode in settings. Each
 * action is followed by a waitFor on view model state before asserting.
 */
package tv.lannetia.player.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.lannetia.player.PresentationMode
import tv.lannetia.player.Section

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    /**
     * JUnit builds a new instance for each test, so every test launches afresh and waits for the
     * Live workspace.
     */
    private val tv = TvScreen.launch().awaitLive()
    /**
     * A getter, so every read sees the current state value rather than one captured at
     * construction.
     */
    private val state get() = tv.viewModel.state.value

    /**
     * The menu label is the section's symbol and label joined by two spaces. The wait ends once
     * state reports that section.
     */
    private fun open(section: Section) =
        tv.click("${section.symbol}  ${section.label}").waitFor(section.label) { state.section == section }

    @Test fun remoteMovesThroughEverySectionAndTheHeaderFollows() {
        open(Section.LIVE)
        // Starting from LIVE, each Down then Enter must select the next section in enum order, so
        // all later entries are visited in turn.
        for (section in Section.entries.drop(1)) {
            tv.press(Key.DirectionDown).press(Key.Enter).waitFor(section.label) { state.section == section }
            assertTrue(tv.texts().toString(), section.label in tv.texts())
        }
    }

    @Test fun movieCategoryFiltersTheMovies() {
        open(Section.MOVIES).waitFor { state.movieCategories.isNotEmpty() }
        val category = state.movieCategories.last()
        // Waits until movies have loaded and every one belongs to the chosen category.
        tv.click(category).waitFor { state.movies.isNotEmpty() && state.movies.all { it.category == category } }
        assertEquals(category, state.category)
    }

    @Test fun seriesEpisodesOpenAndClose() {
        open(Section.SERIES).waitFor { state.series.isNotEmpty() }
        tv.click(state.series.first().title).waitFor("episodes") { state.episodes.isNotEmpty() && tv.shows("Episodes") }
        tv.click("Close").waitFor { state.episodes.isEmpty() && !tv.shows("Episodes") }
    }

    @Test fun searchFiltersAsOneTypes() {
        open(Section.SEARCH).waitFor { state.movies.isNotEmpty() }
        val all = state.movies.size
        val title = state.movies.last().title
        // Sets the search field's text through its SetText semantics action, as typing would,
        // rather than by sending key events.
        tv.node("search").config.getOrNull(SemanticsActions.SetText)!!.action!!(AnnotatedString(title))
        // The wait requires fewer movies than before and the typed title among them, so the filter
        // has applied to the whole text.
        tv.waitFor("matches") { state.search == title && state.movies.size < all && state.movies.any { it.title == title } }
    }

    @Test fun settingsChangeThemeAccentAndModeAndThePaletteFollows() {
        open(Section.SETTINGS)
        // Renders a frame and reads the pixel at (1900, 1070), so the drawn background can be
        // compared before and after the theme change.
        val corner = { Bitmap.makeFromImage(tv.activity.composeHost!!.render()).getColor(1900, 1070) }
        assertEquals(0xFF080C12.toInt(), corner())
        tv.click("Midnight").waitFor { state.themeName == "Midnight" }
        assertEquals(0xFF000000.toInt(), corner())
        // The accent label shows a 1-based position out of four, so index 1 appears as 2/4.
        tv.click("Accent 1/4").waitFor { state.accentIndex == 1 && tv.shows("Accent 2/4") }
        tv.click("Quality").waitFor { state.presentationMode == PresentationMode.QUALITY }
    }
}
