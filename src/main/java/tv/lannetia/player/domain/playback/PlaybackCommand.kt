/*
 * Defines the closed set of inputs that drive the playback engine. Because the interface is
 * sealed, a `when` over commands can be checked for exhaustiveness, so adding a case shows every
 * handler that must cover it. Parameterless commands are singleton objects, and commands that
 * carry values are data classes compared by content.
 */
package tv.lannetia.player.domain.playback

import tv.lannetia.player.domain.source.ChannelId

/**
 * Inputs for the playback engine.
 */
sealed interface PlaybackCommand {

    /**
     * When no queue is passed, the default queue is built from a one-element list holding just
     * this request.
     */
    data class OpenLive(
        val request: LivePlaybackRequest,
        val queue: LivePlaybackQueue = LivePlaybackQueue(listOf(request)),
    ) : PlaybackCommand

    data class RestoreColdLiveContext(
        val channelId: ChannelId,
    ) : PlaybackCommand

    data object NextLive : PlaybackCommand

    data object PreviousLive : PlaybackCommand

    data object Pause : PlaybackCommand

    data object Resume : PlaybackCommand

    data object Stop : PlaybackCommand

    data object Release : PlaybackCommand

    data object Retry : PlaybackCommand

    data object AppForegrounded : PlaybackCommand

    data class SetMuted(
        val muted: Boolean,
    ) : PlaybackCommand

    data class SetVolume(
        val volume: Float,
    ) : PlaybackCommand

    data class SelectAudioTrack(
        val id: AudioTrackId,
    ) : PlaybackCommand

    /**
     * The id is nullable here, unlike in SelectAudioTrack.
     */
    data class SelectSubtitleTrack(
        val id: SubtitleTrackId?,
    ) : PlaybackCommand

    data class SetScaleMode(
        val mode: VideoScaleMode,
    ) : PlaybackCommand

    data object AppBackgrounded : PlaybackCommand

    data class SetFullscreen(
        val fullscreen: Boolean,
    ) : PlaybackCommand

    data class SetOverlayVisible(
        val visible: Boolean,
    ) : PlaybackCommand
}
