/*
 * Calls the supplied suspending consumer with the body stream and metadata, and returns its
 * result.
 */
package tv.lannetia.player.provider.http

internal suspend fun <T> consumeBody(
    consume: suspend (BoundedHttpInputStream, SafeResponseMetadata) -> T,
    boundedBody: BoundedHttpInputStream,
    metadata: SafeResponseMetadata,
): T = consume(boundedBody, metadata)
