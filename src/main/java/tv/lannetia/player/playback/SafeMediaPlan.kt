/*
 * Holds a live stream format and a playback transport together as one immutable value.
 */
package tv.lannetia.player.playback

import tv.lannetia.player.domain.playback.LiveStreamFormat
import tv.lannetia.player.domain.playback.PlaybackTransport

data class SafeMediaPlan(
    val format: LiveStreamFormat,
    val transport: PlaybackTransport,
)
