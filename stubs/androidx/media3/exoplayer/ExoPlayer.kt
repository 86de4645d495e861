// Stand-in for androidx.media3.exoplayer.ExoPlayer and its Builder (media3 is not served). It decodes
// nothing: prepare() goes to BUFFERING, opens the item's data on a background thread (http(s) probed
// with the data source factory's timeouts, android assets looked up), then READY with one audio track
// or IDLE with the PlaybackException a device would report. Listeners are called on the looper the
// player was built on (the main looper in the app).
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** A [Player] built by [Builder]. */
interface ExoPlayer : Player {
    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): Builder = apply { this.mediaSourceFactory = mediaSourceFactory }

        /** Kept for the call shape: the stand-in plays no audio, so it neither uses attributes nor takes focus. */
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = this

        /** Kept for the call shape: there is no audio output to become noisy. */
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean): Builder = this

        fun build(): ExoPlayer =
            StandInExoPlayer(
                mediaSourceFactory ?: DefaultMediaSourceFactory(DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory())),
                Looper.myLooper() ?: Looper.getMainLooper(),
            )
    }
}

private class StandInExoPlayer(
    private val mediaSourceFactory: MediaSource.Factory,
    looper: Looper,
) : ExoPlayer {
    private val handler = Handler(looper)
    private val listeners = mutableListOf<Player.Listener>()
    private val audioGroup = TrackGroup(C.TRACK_TYPE_AUDIO, listOf(Format(null)))

    // Bumped by every load, stop, item change and release, so a late probe result is dropped.
    private var loadToken = 0
    private var released = false

    override var currentMediaItem: MediaItem? = null
        private set
    override var playbackState = Player.STATE_IDLE
        private set
    override val isPlaying: Boolean get() = playbackState == Player.STATE_READY && playWhenReady

    override var playWhenReady = false
        set(value) {
            if (released || field == value) return
            val wasPlaying = isPlaying
            field = value
            notify { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
            if (isPlaying != wasPlaying) notify { it.onIsPlayingChanged(isPlaying) }
        }

    override var volume = 1f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    override var trackSelectionParameters = TrackSelectionParameters.DEFAULT
        set(value) {
            field = value
            if (playbackState == Player.STATE_READY) notify { it.onTracksChanged(tracks()) }
        }

    override fun addListener(listener: Player.Listener) {
        if (!released) listeners += listener
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        if (released) return
        currentMediaItem = mediaItem
        loadToken++
        // A prepared player loads the new item at once; an idle one waits for prepare().
        if (playbackState != Player.STATE_IDLE) load(mediaItem)
    }

    override fun prepare() {
        if (released || playbackState != Player.STATE_IDLE) return
        val item = currentMediaItem
        if (item == null) changeState(Player.STATE_ENDED) else load(item)
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun stop() {
        if (released) return
        loadToken++
        changeState(Player.STATE_IDLE)
    }

    override fun clearMediaItems() {
        if (released) return
        currentMediaItem = null
        loadToken++
        if (playbackState != Player.STATE_IDLE) changeState(Player.STATE_ENDED)
    }

    override fun release() {
        released = true
        loadToken++
        listeners.clear()
    }

    private fun load(item: MediaItem) {
        val token = ++loadToken
        changeState(Player.STATE_BUFFERING)
        Thread {
            val errorCode =
                try {
                    mediaSourceFactory.createMediaSource(item).probe()
                    null
                } catch (failure: DataSourceException) {
                    failure.reason
                } catch (failure: Exception) {
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                }
            handler.post {
                if (token != loadToken) return@post
                if (errorCode == null) {
                    notify { it.onTracksChanged(tracks()) }
                    // READY is final here; media3 moves to ENDED once the item has played to its
                    // end.
                    changeState(Player.STATE_READY)
                } else {
                    // IDLE is reported before the error here; media3 calls onPlayerError before
                    // onPlaybackStateChanged.
                    changeState(Player.STATE_IDLE)
                    val error = PlaybackException("Source error", null, errorCode)
                    notify { it.onPlayerError(error) }
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun changeState(state: Int) {
        if (state == playbackState) return
        val wasPlaying = isPlaying
        playbackState = state
        notify { it.onPlaybackStateChanged(state) }
        if (isPlaying != wasPlaying) notify { it.onIsPlayingChanged(isPlaying) }
    }

    // One audio track, selected unless audio is disabled or overridden to another group.
    private fun tracks(): Tracks {
        val override = trackSelectionParameters.overrides[C.TRACK_TYPE_AUDIO]
        val selected = C.TRACK_TYPE_AUDIO !in trackSelectionParameters.disabledTrackTypes &&
            (override == null || override.mediaTrackGroup === audioGroup && 0 in override.trackIndices)
        return Tracks(listOf(Tracks.Group(audioGroup, booleanArrayOf(selected))))
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        listeners.toList().forEach(event)
    }
}
