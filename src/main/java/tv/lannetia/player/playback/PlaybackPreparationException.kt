/*
 * Wraps a PlaybackFailure in an exception whose message and toString show only the failure reason
 * name.
 */
package tv.lannetia.player.playback

import tv.lannetia.player.domain.playback.PlaybackFailure

class PlaybackPreparationException(
    val failure: PlaybackFailure,
) : Exception(failure.reason.name) {
    override fun toString(): String = "PlaybackPreparationException(${failure.reason.name})"
}
