/*
 * Classifies HTTP failures for source refresh. It flags statuses 400, 404 and 405 as unsupported
 * endpoints, and maps each HTTP failure reason onto a coarser refresh failure reason.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.provider.http.HttpFailureReason
import tv.lannetia.player.provider.http.SafeHttpFailure

/**
 * Only HTTP_STATUS failures can match, so a 500 status or a timeout gives false.
 */
internal fun SafeHttpFailure.isUnsupportedEndpoint(): Boolean =
    reason == HttpFailureReason.HTTP_STATUS && statusCode in setOf(400, 404, 405)

/**
 * There is no else branch, so every HttpFailureReason value must be listed here for this to
 * compile.
 */
internal fun SafeHttpFailure.toRefreshReason(): RefreshState.FailureReason = when (this.reason) {
    HttpFailureReason.INVALID_CONFIGURATION -> RefreshState.FailureReason.INVALID_DATA
    HttpFailureReason.INSECURE_TRANSPORT,
    HttpFailureReason.REDIRECT_REJECTED,
    HttpFailureReason.TLS_REJECTED,
    -> RefreshState.FailureReason.INSECURE_TRANSPORT

    HttpFailureReason.TIMEOUT -> RefreshState.FailureReason.TIMEOUT
    // Any HTTP status, including the 400, 404 and 405 flagged above, reports as NETWORK.
    HttpFailureReason.NETWORK_UNAVAILABLE,
    HttpFailureReason.HTTP_STATUS,
    -> RefreshState.FailureReason.NETWORK

    HttpFailureReason.RESPONSE_TOO_LARGE -> RefreshState.FailureReason.RESPONSE_TOO_LARGE
}
