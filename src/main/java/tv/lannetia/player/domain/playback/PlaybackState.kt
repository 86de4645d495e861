/*
 * Immutable player snapshot; with all defaults it is an idle, unmuted, full-volume FIT state with
 * no channel or tracks.
 */
package tv.lannetia.player.domain.playback

import tv.lannetia.player.domain.source.ChannelId

data class PlaybackState(
    val phase: PlaybackPhase = PlaybackPhase.Idle,
    val channelId: ChannelId? = null,
    val muted: Boolean = false,
    val volume: Float = 1f,
    val audio: List<AudioTrack> = emptyList(),
    val subtitles: List<SubtitleTrack> = emptyList(),
    val scaleMode: VideoScaleMode = VideoScaleMode.FIT,
    val fullscreen: Boolean = false,
    val overlayVisible: Boolean = false,
) {
    init {
        // Any construction or copy with volume outside 0..1, such as 1.5f, throws
        // IllegalArgumentException.
        require(volume in 0.0f..1.0f) { "Playback volume must be between zero and one" }
    }
}
