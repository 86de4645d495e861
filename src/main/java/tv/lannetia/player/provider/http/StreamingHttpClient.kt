/*
 * Suspending GET contract: the target is a SecretValue, and the consume lambda turns the body
 * stream and response metadata into the HttpFetchResult value.
 */
package tv.lannetia.player.provider.http

import java.io.InputStream

import tv.lannetia.player.security.SecretValue

interface StreamingHttpClient {
    suspend fun <T> get(
        target: SecretValue,
        secretHeaders: List<SecretRequestHeader>,
        contentKind: HttpContentKind,
        limits: HttpRequestLimits,
        consume: suspend (InputStream, SafeResponseMetadata) -> T,
    ): HttpFetchResult<T>
}
