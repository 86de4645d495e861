/*
 * Pairs a failure reason with a transient flag and maps each reason to a fixed user-facing
 * message.
 */
package tv.lannetia.player.domain.playback

data class PlaybackFailure(val reason: PlaybackFailureReason, val transient: Boolean) {
    /**
     * Recomputed on each read from `reason` alone, so `transient` never changes the text. The
     * `when` has no else branch, so a new enum value fails to compile until it gets a message.
     */
    val safeMessage: String
        get() = when (reason) {
            PlaybackFailureReason.NETWORK -> "The Live stream connection was interrupted"
            PlaybackFailureReason.TIMEOUT -> "The Live stream did not respond in time"
            PlaybackFailureReason.SOURCE_UNAVAILABLE -> "The Live stream is unavailable"
            PlaybackFailureReason.LOCATOR_UNAVAILABLE -> "The channel playback reference is unavailable"
            PlaybackFailureReason.UNSUPPORTED_FORMAT -> "This Live stream format is not supported"
            PlaybackFailureReason.AUDIO_FOCUS -> "Playback paused because another app needs audio"
            PlaybackFailureReason.UNKNOWN -> "Live playback could not continue"
        }
}
