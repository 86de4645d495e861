/*
 * Contract for a playback engine: prepare loads a request under a caller-supplied session id, the
 * other calls control transport, volume and track choice, and events reports state changes; a null
 * subtitle id turns subtitles off.
 */
package tv.lannetia.player.playback

import kotlinx.coroutines.flow.Flow
import tv.lannetia.player.domain.playback.AudioTrackId
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.SubtitleTrackId

interface PlaybackEngine {
    val events: Flow<PlaybackEngineEvent>

    suspend fun prepare(
        sessionId: Long,
        request: LivePlaybackRequest,
        playWhenReady: Boolean,
    )

    fun play()

    fun pause()

    fun stop()

    fun setMuted(
        muted: Boolean,
        volume: Float,
    )

    fun setVolume(
        volume: Float,
        muted: Boolean,
    )

    fun selectAudioTrack(id: AudioTrackId)

    fun selectSubtitleTrack(id: SubtitleTrackId?)

    fun release()
}
