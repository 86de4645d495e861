/*
 * Names failure categories for HTTP fetches: configuration, transport, redirect, TLS, timeout,
 * network, status and size.
 */
package tv.lannetia.player.provider.http

enum class HttpFailureReason {
    INVALID_CONFIGURATION,
    INSECURE_TRANSPORT,
    REDIRECT_REJECTED,
    TLS_REJECTED,
    TIMEOUT,
    NETWORK_UNAVAILABLE,
    HTTP_STATUS,
    RESPONSE_TOO_LARGE,
}
