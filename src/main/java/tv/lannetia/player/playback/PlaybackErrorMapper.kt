/*
 * Translates Media3 PlaybackException error codes into the app's PlaybackFailure. Each code falls
 * into a reason category, and only connection timeouts and connection failures are marked
 * transient.
 */
package tv.lannetia.player.playback

import androidx.media3.common.PlaybackException
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.PlaybackFailureReason

object PlaybackErrorMapper {
    fun map(error: PlaybackException): PlaybackFailure = mapCode(error.errorCode)

    /**
     * Works on the raw integer code alone. Any code not listed below, for example a DRM error
     * code, falls to UNKNOWN and is treated as not transient.
     */
    internal fun mapCode(errorCode: Int): PlaybackFailure =
        when (errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                PlaybackFailure(PlaybackFailureReason.TIMEOUT, transient = true)

            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            -> PlaybackFailure(PlaybackFailureReason.NETWORK, transient = true)

            // A bad HTTP status, a missing file and a denied permission all describe the source
            // itself, so these are not transient.
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            -> PlaybackFailure(PlaybackFailureReason.SOURCE_UNAVAILABLE, transient = false)

            // Container and decoder errors mean the media cannot be handled here, so retrying is
            // not indicated.
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            -> PlaybackFailure(PlaybackFailureReason.UNSUPPORTED_FORMAT, transient = false)

            else ->
                PlaybackFailure(PlaybackFailureReason.UNKNOWN, transient = false)
        }
}
