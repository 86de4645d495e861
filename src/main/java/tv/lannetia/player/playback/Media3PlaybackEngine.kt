/*
 * Wraps a Media3 ExoPlayer and its MediaSession to play live streams behind the PlaybackEngine
 * contract, turning player callbacks into PlaybackEngineEvent values tagged with a session id.
 * prepare resolves the request's locator into a MediaItem whose media id carries the session id,
 * resets track state and starts loading. The inner listener reads that id back for every event it
 * emits. Track lists are rebuilt on each track change into two override maps keyed by generated
 * ids, which the track selection methods look up. After release, the transport and volume methods
 * do nothing.
 */
package tv.lannetia.player.playback

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import tv.lannetia.player.domain.playback.AudioTrack
import tv.lannetia.player.domain.playback.AudioTrackId
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.SubtitleTrack
import tv.lannetia.player.domain.playback.SubtitleTrackId

class Media3PlaybackEngine(
    context: Context,
    private val locatorResolver: PlaybackLocatorResolver,
    private val mediaItemFactory: MediaItemFactory = MediaItemFactory(),
) : PlaybackEngine, PlaybackVideoSurface {
    /**
     * tryEmit never suspends: with no collector the event is lost, since there is no replay, and
     * if collectors fall more than 32 events behind, further emits return false and are dropped.
     */
    private val mutableEvents = MutableSharedFlow<PlaybackEngineEvent>(extraBufferCapacity = 32)
    override val events: Flow<PlaybackEngineEvent> = mutableEvents.asSharedFlow()
    /**
     * Filled only by onTracksChanged and emptied on prepare and release, so ids from an earlier
     * item's track list stop matching.
     */
    private val audioOverrides = mutableMapOf<AudioTrackId, TrackSelectionOverride>()
    private val subtitleOverrides = mutableMapOf<SubtitleTrackId, TrackSelectionOverride>()
    /**
     * Fallback for sessionId() when the player has no current item, for example after stop clears
     * it.
     */
    private var currentSessionId = 0L
    private var released = false

    override val player: ExoPlayer
    private val mediaSession: MediaSession

    init {
        // Cross-protocol redirects are refused, so a stream requested over https cannot be
        // redirected to http or the reverse.
        val dataSourceFactory =
            DefaultDataSource.Factory(
                context.applicationContext,
                DefaultHttpDataSource
                    .Factory()
                    .setAllowCrossProtocolRedirects(false)
                    .setConnectTimeoutMs(CONNECT_TIMEOUT_MILLIS)
                    .setReadTimeoutMs(READ_TIMEOUT_MILLIS)
                    .setUserAgent(USER_AGENT),
            )
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        val audioAttributes =
            AudioAttributes
                .Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()
        // Passing true lets the player manage audio focus itself, and focus-loss pauses are then
        // reported through onPlayWhenReadyChanged. Noisy handling pauses playback when output
        // becomes noisy, such as when headphones are unplugged.
        player =
            ExoPlayer
                .Builder(context.applicationContext)
                .setMediaSourceFactory(mediaSourceFactory)
                .setAudioAttributes(
                    audioAttributes,
                    true,
                ).setHandleAudioBecomingNoisy(true)
                .build()
        // The listener is attached before the session is built, and every engine event after
        // construction comes from it or from prepare.
        player.addListener(EngineListener())
        mediaSession =
            MediaSession
                .Builder(context.applicationContext, player)
                .setId(MEDIA_SESSION_ID)
                .build()
    }

    override suspend fun prepare(
        sessionId: Long,
        request: LivePlaybackRequest,
        playWhenReady: Boolean,
    ) {
        // Unlike the other methods, prepare fails loudly after release rather than being ignored.
        check(!released) { "Playback engine is released" }
        // Resolution runs first, so if it or the factory throws, the current session id, track
        // overrides and player item stay as they were.
        val prepared =
            locatorResolver.use(request) { locator ->
                mediaItemFactory.create(
                    sessionId = sessionId,
                    locator = locator,
                    formatHint = request.formatHint,
                    containerHint = request.containerHint,
                )
            }
        currentSessionId = sessionId
        // Overrides point at the previous item's track groups and must not carry over to the new
        // item.
        audioOverrides.clear()
        subtitleOverrides.clear()
        // Emitted before the item reaches the player, so it comes ahead of any state events for
        // this session.
        mutableEvents.tryEmit(PlaybackEngineEvent.Preparing(sessionId))
        // Set before prepare, so when true, playback starts by itself once the player reaches
        // READY.
        player.playWhenReady = playWhenReady
        player.setMediaItem(prepared.item)
        player.prepare()
    }

    override fun play() {
        if (!released) player.play()
    }

    override fun pause() {
        if (!released) player.pause()
    }

    override fun stop() {
        if (!released) {
            player.stop()
            // Clearing the items leaves currentMediaItem null, so later events fall back to
            // currentSessionId.
            player.clearMediaItems()
        }
    }

    override fun setMuted(
        muted: Boolean,
        volume: Float,
    ) {
        // Muting forces volume 0, and unmuting applies the given level clamped to 0..1, so 1.4
        // becomes 1.0.
        if (!released) player.volume = if (muted) 0f else volume.coerceIn(0f, 1f)
    }

    override fun setVolume(
        volume: Float,
        muted: Boolean,
    ) {
        // While muted the level is not applied, which keeps the player silent until setMuted is
        // called with the level.
        if (!released && !muted) player.volume = volume.coerceIn(0f, 1f)
    }

    override fun selectAudioTrack(id: AudioTrackId) {
        // Unknown ids, including ones from a track list that has since been replaced, are ignored.
        val trackOverride = audioOverrides[id] ?: return
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(trackOverride)
                .build()
    }

    override fun selectSubtitleTrack(id: SubtitleTrackId?) {
        val builder = player.trackSelectionParameters.buildUpon()
        if (id == null) {
            // Turns subtitle rendering off for the text type as a whole rather than picking a
            // track.
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // An unknown id returns before anything is built, so subtitles that were disabled stay
            // disabled.
            val trackOverride = subtitleOverrides[id] ?: return
            builder
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(trackOverride)
        }
        player.trackSelectionParameters = builder.build()
    }

    override fun release() {
        if (released) return
        // The flag is set first, so a repeat call returns early and the guarded methods stop
        // touching the player.
        released = true
        audioOverrides.clear()
        subtitleOverrides.clear()
        // The session was built around the player and is released before it.
        mediaSession.release()
        player.release()
    }

    // The media id of the current item holds the session id it was prepared for.
    private fun sessionId(): Long = player.currentMediaItem?.mediaId?.toLongOrNull() ?: currentSessionId

    /**
     * Trims and lowercases, then keeps only a 2–3 letter code with an optional 2–8 character
     * subtag: " EN-us " gives "en-us", while "english" or "und-" gives null.
     */
    private fun safeLanguage(value: String?): String? = value?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.matches(Regex("[a-z]{2,3}(-[a-z0-9]{2,8})?")) }

    private inner class EngineListener : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val id = sessionId()
            // IDLE and ENDED produce no event here.
            when (playbackState) {
                Player.STATE_BUFFERING -> mutableEvents.tryEmit(PlaybackEngineEvent.Buffering(id))
                // READY alone does not mean playing, so isPlaying decides between Playing and
                // Paused.
                Player.STATE_READY -> if (player.isPlaying) mutableEvents.tryEmit(PlaybackEngineEvent.Playing(id)) else mutableEvents.tryEmit(PlaybackEngineEvent.Paused(id))
            }
        }

        /**
         * Paused is reported only in READY, so a stop in playing caused by buffering emits no
         * Paused event.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val id = sessionId()
            if (isPlaying) {
                mutableEvents.tryEmit(PlaybackEngineEvent.Playing(id))
            } else if (player.playbackState == Player.STATE_READY) {
                mutableEvents.tryEmit(PlaybackEngineEvent.Paused(id))
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            mutableEvents.tryEmit(PlaybackEngineEvent.Failed(sessionId(), PlaybackErrorMapper.map(error)))
        }

        override fun onTracksChanged(tracks: Tracks) {
            val id = sessionId()
            // Rebuilt from scratch on every change, so ids and overrides always describe the
            // latest track list.
            audioOverrides.clear()
            subtitleOverrides.clear()
            val audio = mutableListOf<AudioTrack>()
            val subtitles = mutableListOf<SubtitleTrack>()
            for (group in tracks.groups) {
                // Unsupported tracks are skipped without taking an id, so numbering counts only
                // playable tracks.
                for (index in 0 until group.length) {
                    if (!group.isTrackSupported(index)) continue
                    val format = group.getTrackFormat(index)
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            // Ids count across all groups, not within one: with two audio groups
                            // of two supported tracks each, the second group's first track gets
                            // "audio_2" and label "Audio 3", since size is read before the append.
                            val trackId = AudioTrackId("audio_${audio.size}")
                            // The override pins this exact track within its group, and
                            // selectAudioTrack applies it later.
                            audioOverrides[trackId] = TrackSelectionOverride(group.mediaTrackGroup, index)
                            audio +=
                                AudioTrack(
                                    id = trackId,
                                    label = "Audio ${audio.size + 1}",
                                    language = safeLanguage(format.language),
                                    selected = group.isTrackSelected(index),
                                )
                        }

                        C.TRACK_TYPE_TEXT -> {
                            val trackId = SubtitleTrackId("subtitle_${subtitles.size}")
                            subtitleOverrides[trackId] = TrackSelectionOverride(group.mediaTrackGroup, index)
                            subtitles +=
                                SubtitleTrack(
                                    id = trackId,
                                    label = "Subtitle ${subtitles.size + 1}",
                                    language = safeLanguage(format.language),
                                    selected = group.isTrackSelected(index),
                                )
                        }
                    }
                }
            }
            // Emitted even when both lists are empty.
            mutableEvents.tryEmit(PlaybackEngineEvent.TracksChanged(id, audio, subtitles))
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            reason: Int,
        ) {
            // Only focus-loss pauses are reported here; other pauses reach listeners through
            // onIsPlayingChanged as Paused.
            if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                mutableEvents.tryEmit(PlaybackEngineEvent.AudioFocusLost(sessionId(), true))
            }
        }
    }

    private companion object {
        /**
         * Connection and read timeouts, in milliseconds, for HTTP stream requests.
         */
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 20_000
        const val USER_AGENT = "TVUE-AndroidTV/0.1"
        const val MEDIA_SESSION_ID = "tvue-live-playback"
    }
}
