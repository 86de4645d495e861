/*
 * Describes a failed fetch by reason, optional status code and attempt count.
 */
package tv.lannetia.player.provider.http

data class SafeHttpFailure(
    val reason: HttpFailureReason,
    val statusCode: Int? = null,
    val attempts: Int = 1,
)
