/*
 * Closed set of playback phases; because the interface is sealed, a when over it can be
 * exhaustive, and only Retrying and Failed carry data.
 */
package tv.lannetia.player.domain.playback

sealed interface PlaybackPhase {
    data object Idle : PlaybackPhase

    data object Preparing : PlaybackPhase

    data object Buffering : PlaybackPhase

    data object Playing : PlaybackPhase

    data object Paused : PlaybackPhase

    data object Stopped : PlaybackPhase

    data class Retrying(val attempt: Int, val maximumAttempts: Int) : PlaybackPhase

    data class Failed(val failure: PlaybackFailure) : PlaybackPhase
}
