/*
 * Ways to scale video into its view; playback state defaults to FIT.
 */
package tv.lannetia.player.domain.playback

enum class VideoScaleMode {
    FIT,
    FILL,
    ZOOM,
}
