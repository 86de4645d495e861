/*
 * Checks two launches. The first imports the local library and lands on Live with five groups. The
 * second runs over the kept database, skips the import, and restores the chosen group, the
 * favourite and the last channel.
 */
package tv.lannetia.player.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test fun firstLaunchImportsThenShowsLiveWithFiveGroups() {
        val tv = TvScreen.launch().awaitLive()
        val state = tv.viewModel.state.value
        // An importProgress of 100 marks the finished import on the first launch.
        assertEquals(100, state.importProgress)
        assertEquals(listOf("Cinema", "Documentaries", "Family", "Sports Lab", "World News"), state.groups.map { it.name })
        assertTrue(tv.texts().toString(), tv.shows("Local library ready") && tv.shows("Live TV") && tv.shows("World News"))
    }

    @Test fun secondLaunchRestoresGroupFavouritesAndLastChannelWithoutImport() {
        val first = TvScreen.launch().awaitLive()
        // Selecting Sports Lab is confirmed once every guide row's channel carries the group id
        // legacy_4.
        first.click("Sports Lab").waitFor { first.viewModel.state.value.guide.all { it.channel.groupId == "legacy_4" } }
        val channel = first.viewModel.state.value.guide.first().channel
        first.click("favourite:${channel.id}").waitFor { channel.id in first.viewModel.state.value.favourites }
        first.click("channel:${channel.id}").waitFor { first.viewModel.playbackState.value.channelId != null }
        // Takes the first activity through pause, stop and destroy before the relaunch.
        first.controller.pause().stop().destroy()

        // freshDevice = false keeps the database the first launch wrote.
        val second = TvScreen.launch(freshDevice = false).awaitLive()
        val state = second.viewModel.state.value
        // An importProgress of 0, against 100 on the first launch, shows that no import ran.
        assertEquals(0, state.importProgress)
        assertEquals("legacy_4", state.selectedGroup)
        assertEquals(setOf(channel.id), state.favourites)
        // The restored playback channel is compared through its stableKey, which is null if
        // nothing was restored.
        assertEquals(channel.id, second.viewModel.playbackState.value.channelId?.stableKey)
    }
}
