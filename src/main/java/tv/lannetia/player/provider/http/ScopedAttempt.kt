/*
 * One attempt's outcome: a value with metadata, or a failure marked retryable or not.
 */
package tv.lannetia.player.provider.http

internal sealed interface ScopedAttempt<out T> {
    data class Success<T>(val value: T, val metadata: SafeResponseMetadata) : ScopedAttempt<T>
    data class Failed(
        val reason: HttpFailureReason,
        val statusCode: Int? = null,
        val retryable: Boolean,
    ) : ScopedAttempt<Nothing>
}
