// Stand-in for androidx.media3.common.PlaybackException (media3 is not served): the error codes TvUE
// maps and those the stand-in player reports, with the values of the real public API.
package androidx.media3.common

/** A playback failure; [errorCode] tells its cause. */
open class PlaybackException(
    message: String?,
    cause: Throwable?,
    @JvmField val errorCode: Int,
) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_IO_NO_PERMISSION = 2006
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
        const val ERROR_CODE_DECODING_FAILED = 4003
        const val ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
        const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005
    }
}
