/*
 * Defines the closed set of events a playback engine reports. Each event carries a sessionId, so a
 * consumer can match it to the playback session that produced it.
 */
package tv.lannetia.player.playback

import tv.lannetia.player.domain.playback.AudioTrack
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.SubtitleTrack

sealed interface PlaybackEngineEvent {
    val sessionId: Long

    data class Preparing(override val sessionId: Long) : PlaybackEngineEvent
    data class Buffering(override val sessionId: Long) : PlaybackEngineEvent
    data class Playing(override val sessionId: Long) : PlaybackEngineEvent
    data class Paused(override val sessionId: Long) : PlaybackEngineEvent
    /**
     * Carries a PlaybackFailure, such as one built by PlaybackErrorMapper.
     */
    data class Failed(override val sessionId: Long, val failure: PlaybackFailure) : PlaybackEngineEvent
    data class TracksChanged(
        override val sessionId: Long,
        val audio: List<AudioTrack>,
        val subtitles: List<SubtitleTrack>,
    ) : PlaybackEngineEvent

    data class AudioFocusLost(
        override val sessionId: Long,
        val transient: Boolean,
    ) : PlaybackEngineEvent

    data class AudioFocusGained(override val sessionId: Long) : PlaybackEngineEvent
}
