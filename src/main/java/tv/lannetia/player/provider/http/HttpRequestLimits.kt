/*
 * Holds the timeout, response-size, redirect and retry limits for one request, and rejects
 * out-of-range values when it is built.
 */
package tv.lannetia.player.provider.http

/** Bounded network and payload behavior for a provider request. */
data class HttpRequestLimits(
    val connectTimeoutMillis: Int = 10_000,
    val readTimeoutMillis: Int = 15_000,
    val totalDeadlineMillis: Long = 120_000,
    val maximumResponseBytes: Long,
    val maximumRedirects: Int = 3,
    val maximumAttempts: Int = 3,
    val initialBackoffMillis: Long = 250,
) {
    /**
     * Each require throws IllegalArgumentException when its value falls outside the inclusive
     * range, so no instance with invalid limits can exist.
     */
    init {
        require(connectTimeoutMillis in 1..60_000) { "Invalid connection timeout" }
        require(readTimeoutMillis in 1..60_000) { "Invalid read timeout" }
        require(totalDeadlineMillis in 1_000..600_000) { "Invalid total deadline" }
        // The cap is 256 MiB, or 268,435,456 bytes. This field has no default, so every caller
        // must choose a limit.
        require(maximumResponseBytes in 1..MAXIMUM_RESPONSE_BYTES) { "Invalid response-size limit" }
        require(maximumRedirects in 0..5) { "Invalid redirect limit" }
        require(maximumAttempts in 1..3) { "Invalid retry limit" }
        require(initialBackoffMillis in 1..5_000) { "Invalid retry backoff" }
    }

    private companion object {
        const val MAXIMUM_RESPONSE_BYTES: Long = 256L * 1_024 * 1_024
    }
}
