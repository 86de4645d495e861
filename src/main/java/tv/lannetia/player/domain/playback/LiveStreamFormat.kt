/*
 * Live stream formats a request can hint; requests default to AUTO.
 */
package tv.lannetia.player.domain.playback

enum class LiveStreamFormat {
    AUTO,
    HLS,
    MPEG_TS,
    PROGRESSIVE,
}
