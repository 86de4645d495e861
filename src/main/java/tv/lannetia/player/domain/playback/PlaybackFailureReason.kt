/*
 * Causes a PlaybackFailure can carry; each maps to its own message.
 */
package tv.lannetia.player.domain.playback

enum class PlaybackFailureReason {
    NETWORK,
    TIMEOUT,
    SOURCE_UNAVAILABLE,
    LOCATOR_UNAVAILABLE,
    UNSUPPORTED_FORMAT,
    AUDIO_FOCUS,
    UNKNOWN,
}
