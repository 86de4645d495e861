package tv.lannetia.player.domain.playback

import kotlinx.coroutines.flow.StateFlow

/** Engine boundary for committing playback commands and exposing current state. */
interface PlaybackPort {
    /**
     * A StateFlow always holds a current value, so late collectors get the latest state at once.
     */
    val state: StateFlow<PlaybackState>

    fun dispatch(command: PlaybackCommand)
}
