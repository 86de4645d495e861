/*
 * Checks the Live workspace: group selection filtering the guide, moving the guide start by hours
 * and back to now, playing a channel, toggling a favourite, fullscreen, and pausing and resuming
 * playback as the activity stops and restarts. Each test starts from a fresh launch and polls view
 * model state and on-screen text.
 */
package tv.lannetia.player.ui

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.lannetia.player.domain.playback.PlaybackPhase

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val tv = TvScreen.launch().awaitLive()
    private val state get() = tv.viewModel.state.value
    /**
     * A getter, so every waitFor poll reads the current playback phase.
     */
    private val phase get() = tv.viewModel.playbackState.value.phase

    /**
     * Plays the channel of the first guide row, waits until it is both Playing in state and shown
     * as Playing, and returns the channel's name.
     */
    private fun playFirstChannel(): String {
        val channel = state.guide.first().channel
        tv.click("channel:${channel.id}").waitFor("Playing") { phase == PlaybackPhase.Playing && tv.shows("Playing") }
        return channel.name
    }

    @Test fun groupSelectionAndGuideMoves() {
        tv.click("Documentaries").waitFor { state.guide.all { it.channel.groupId == "legacy_2" } }
        assertEquals("legacy_2", state.selectedGroup)
        val start = state.guideStartUtc
        // +1h moves guideStartUtc by 3 600 s. Two −1h clicks from start + 3 600 then leave start −
        // 3 600.
        tv.click("+1h ▶").waitFor { state.guideStartUtc == start + 3_600 }
        tv.click("◀ −1h").click("◀ −1h").waitFor { state.guideStartUtc == start - 3_600 }
        // Now must bring the start within 3 700 s of the current time, a margin a little over one
        // hour.
        tv.click("Now").waitFor { state.guideStartUtc >= Instant.now().epochSecond - 3_700 }
    }

    @Test fun playingAChannelShowsItPlayingInThePanel() {
        val name = playFirstChannel()
        assertEquals(name, state.playingTitle)
        assertTrue(tv.shows(name))
    }

    @Test fun favouriteOnAndOff() {
        val id = state.guide.first().channel.id
        // The star text appears only while the channel is a favourite and goes away when it is
        // toggled off.
        tv.click("favourite:$id").waitFor { id in state.favourites && tv.shows("★") }
        tv.click("favourite:$id").waitFor { id !in state.favourites && !tv.shows("★") }
    }

    @Test fun fullscreenAndBack() {
        playFirstChannel()
        // Fullscreen is confirmed by the Sports Lab group label no longer being shown.
        tv.click("Fullscreen").waitFor { tv.shows("Exit fullscreen") && !tv.shows("Sports Lab") }
        tv.click("Exit fullscreen").waitFor { tv.shows("Fullscreen") && tv.shows("Sports Lab") }
        assertFalse(tv.viewModel.playbackState.value.fullscreen)
    }

    @Test fun stopAndStartOfTheActivityPauseAndResumePlayback() {
        playFirstChannel()
        // pause then stop takes the activity to stopped, and playback must reach Paused.
        tv.controller.pause().stop()
        tv.waitFor("Paused") { phase == PlaybackPhase.Paused }
        // restart then resume brings the activity back to the foreground, and playback must return
        // to Playing.
        tv.controller.restart().resume()
        tv.waitFor("Playing again") { phase == PlaybackPhase.Playing }
    }
}
