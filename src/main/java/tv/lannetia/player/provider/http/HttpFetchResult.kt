/*
 * A fetch outcome is either a value with response metadata or a failure; Failure uses Nothing, so
 * it fits any HttpFetchResult<T>.
 */
package tv.lannetia.player.provider.http

sealed interface HttpFetchResult<out T> {
    data class Success<T>(
        val value: T,
        val metadata: SafeResponseMetadata,
    ) : HttpFetchResult<T>

    data class Failure(val failure: SafeHttpFailure) : HttpFetchResult<Nothing>
}
