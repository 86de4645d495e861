package tv.lannetia.player.debugcatalogue

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.lannetia.player.domain.playback.PlaybackPhase

/** The debug catalogue through DebugCatalogueActivity, the picker and the Xtream panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class DebugCatalogueTest {
    /**
     * The screen's folders are made through this rule, so the screen must be lazy: newFolder only
     * works once the rule has set up its root, which happens after construction and before the
     * test body.
     */
    @get:Rule val folder = TemporaryFolder()
    private val screen by lazy { DebugScreen(DebugScreen.panelData(folder.newFolder("panel")), folder.newFolder("documents")) }
    /**
     * Getters rather than vals, so each read after a waitFor sees the view model's latest value.
     */
    private val state get() = screen.state
    private val phase get() = screen.viewModel.playbackState.value.phase

    @After fun tearDown() = screen.close()

    /**
     * The first category is selected after connecting, and only "Lannetia News" belongs to it;
     * "Uncategorized" comes after the panel's own categories.
     */
    @Test fun pickingAGoodProfileEndsReadyWithSummaryAndFirstLivePage() {
        screen.launch().connect()
        assertEquals("Stand-in panel", state.source?.displayName)
        assertEquals(listOf("News", "Sport", "Uncategorized"), state.liveCategories.map { it.name })
        assertEquals(listOf("Lannetia News"), state.liveChannels.map { it.name })
        // The state can be Ready before the frame showing it is drawn, so the texts are awaited
        // rather than asserted.
        screen.waitFor("summary") { screen.shows("Ready") && screen.shows("Stand-in panel · unencrypted") }
    }

    /**
     * Ids "01".."45" give categories C01..C45 and stream ids 101..145, since "1$it" prefixes the
     * padded number; every stream is in category "01".
     */
    @Test fun categoryAndChannelPagesAndChannelSearch() {
        val numbers = (1..45).map { "%02d".format(it) }
        File(screen.data, "live_categories.json").writeText(numbers.joinToString(",", "[", "]") { """{"category_id":"$it","category_name":"C$it"}""" })
        File(screen.data, "live_streams.json").writeText(
            numbers.joinToString(",", "[", "]") { """{"num":${it.toInt()},"name":"Ch $it","stream_id":1$it,"category_id":"01"}""" },
        )
        screen.launch().connect()
        // Pages hold 40 items, so the first category page is C01..C40 and category 01 shows its
        // first 40 of 45 channels.
        assertEquals(40 to 40, state.liveCategories.size to state.liveChannels.size)
        screen.click("Channels next").waitFor { state.liveOffset == 40 && !state.loadingDetail }
        assertEquals(listOf("Ch 41", "Ch 42", "Ch 43", "Ch 44", "Ch 45"), state.liveChannels.map { it.name })
        screen.click("Channels previous").waitFor { state.liveOffset == 0 && state.liveChannels.size == 40 }
        // The "next" button is an item of the lazy list, so it is scrolled into composition before
        // it can be clicked; the second page holds C41..C45 and then "Uncategorized".
        screen.scrollTo("liveCategories", "next").click("Categories next").waitFor { state.liveCategoryOffset == 40 }
        assertEquals(listOf("C41", "C42", "C43", "C44", "C45", "Uncategorized"), state.liveCategories.map { it.name })
        // Going back to the first page selects its first category again and reloads its 40
        // channels.
        screen.scrollTo("liveCategories", "previous").click("Categories previous")
            .waitFor { state.liveCategoryOffset == 0 && state.selectedLiveCategory == state.liveCategories[0].id && state.liveChannels.size == 40 }
        // The search text is set through the field's semantics action. "Ch 4" matches Ch 40..Ch 45
        // but not Ch 04.
        screen.node("liveSearch").config[SemanticsActions.SetText].action!!(AnnotatedString("Ch 4"))
        screen.waitFor("search") { state.liveChannels.map { it.name } == (40..45).map { "Ch $it" } }
    }

    /**
     * Focus alone selects the channel and loads its programmes; a click is what starts playback.
     */
    @Test fun focusingAChannelShowsItsProgrammesAndOpeningItPlaysIt() {
        screen.launch().connect().focus("channel:Lannetia News").waitFor { state.selectedLiveChannel == state.liveChannels[0].id }
        screen.waitFor("programmes") { state.programmes.map { it.title } == listOf("Morning Bulletin") && screen.shows("Headlines from the valley.") }
        screen.click("channel:Lannetia News").waitFor("Playing") { phase == PlaybackPhase.Playing && screen.shows("Playing") }
        screen.click("Pause").waitFor("Paused") { phase == PlaybackPhase.Paused }
    }

    @Test fun vodItemsAndSeriesOfTheFirstCategory() {
        screen.launch().connect().click("VOD").waitFor { state.vodItems.isNotEmpty() }
        assertEquals(listOf("Drama", "Uncategorized"), state.mediaCategories.map { it.name })
        assertEquals(listOf("Paper Lanterns", "The Quiet Harbour"), state.vodItems.map { it.name })
        screen.waitFor("plot") { screen.shows("A lighthouse keeper waits for a ship.") }
        screen.click("SERIES").waitFor { state.seriesItems.map { it.name } == listOf("The Orchard Files") && screen.shows("The Orchard Files") }
    }

    @Test fun aSeriesShowsItsSeasonsAndASeasonItsEpisodes() {
        screen.launch().connect().click("SERIES").waitFor { screen.shows("The Orchard Files") }
        screen.click("The Orchard Files").waitFor("seasons") { screen.shows("1. Season 1 (2 episodes)") && screen.shows("2. Season 2 (1 episodes)") }
        assertEquals(2, state.seasons.size)
        screen.click("2. Season 2 (1 episodes)").waitFor { screen.shows("1. Return to the Orchard") }
        assertEquals(listOf("Return to the Orchard"), state.episodes.map { it.title })
    }

    /**
     * The activity is destroyed and a new one launched without picking a profile, so the source,
     * category and channel must come back from stored state.
     */
    @Test fun aRelaunchRestoresSourceGroupAndChannel() {
        screen.launch().connect().click("Sport").waitFor { state.liveChannels.singleOrNull()?.name == "Lannetia Sport" }
        val channel = state.liveChannels.single()
        screen.focus("channel:Lannetia Sport").waitFor { state.selectedLiveChannel == channel.id }
        screen.controller.pause().stop().destroy()
        screen.launch().waitFor("restore") { state.selectedLiveChannel == channel.id && state.liveChannels.isNotEmpty() }
        assertEquals("Stand-in panel", state.source?.displayName)
        assertEquals(channel.groupId, state.selectedLiveCategory)
        screen.waitFor("restored channel") { screen.shows("Lannetia Sport") }
    }

    /**
     * The profile content is the same as the good one; only the document's file name differs.
     */
    @Test fun aProfileUnderAnotherFileNameIsUnavailableOrInvalid() {
        screen.writeProfile("other.properties")
        screen.launch().pick("other.properties")
            .waitFor("profile message") { screen.shows("The selected development profile is unavailable or invalid") }
    }

    /**
     * The panel is closed before launch, so the picked profile points at a port nobody answers.
     */
    @Test fun aStoppedServerShowsOffline() {
        screen.panel.close()
        screen.launch().pick().waitFor { state.sourceState == DebugSourceState.Offline && screen.shows("Offline") }
    }
}
