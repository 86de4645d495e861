/*
 * Classifies playback media into three kinds: LIVE, VOD and EPISODE.
 */
package tv.lannetia.player.domain.playback

enum class PlaybackMediaType {
    LIVE,
    VOD,
    EPISODE,
}
