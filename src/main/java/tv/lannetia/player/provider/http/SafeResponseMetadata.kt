/*
 * Carries a response's status code, content category and optional charset hint.
 */
package tv.lannetia.player.provider.http

data class SafeResponseMetadata(
    val statusCode: Int,
    val contentType: SafeContentType,
    val charsetHint: SafeCharsetHint?,
)
