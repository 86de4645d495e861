// Stand-in for androidx.media3.common.Player (media3 is not served): only the members TvUE calls.
// The implementation is the stand-in ExoPlayer (androidx/media3/exoplayer/ExoPlayer.kt).
package androidx.media3.common

/** A player of one media item, observed through [Listener]s called on its application looper. */
interface Player {
    /** Whether playback proceeds once the player is ready. */
    var playWhenReady: Boolean

    /** Output volume, 0 (silent) to 1 (unchanged). */
    var volume: Float

    /** The track selection overrides and disabled track types. */
    var trackSelectionParameters: TrackSelectionParameters

    /** The item set by [setMediaItem], or null when there is none. */
    val currentMediaItem: MediaItem?

    /** True while the player is ready and play-when-ready is set. */
    val isPlaying: Boolean

    /** One of [STATE_IDLE], [STATE_BUFFERING], [STATE_READY], [STATE_ENDED]. */
    val playbackState: Int

    fun addListener(listener: Listener)

    fun setMediaItem(mediaItem: MediaItem)

    fun prepare()

    fun play()

    fun pause()

    fun stop()

    fun clearMediaItems()

    fun release()

    /** Player events; every method does nothing unless overridden. */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onIsPlayingChanged(isPlaying: Boolean) {}

        fun onPlayerError(error: PlaybackException) {}

        fun onTracksChanged(tracks: Tracks) {}

        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2
    }
}
