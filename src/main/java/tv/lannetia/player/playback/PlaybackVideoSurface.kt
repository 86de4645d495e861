/*
 * Gives access to the Media3 Player behind a video surface.
 */
package tv.lannetia.player.playback

import androidx.media3.common.Player

interface PlaybackVideoSurface {
    val player: Player
}
