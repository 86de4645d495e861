package tv.lannetia.player.provider.http

import java.io.InputStream

/**
 * Performs one GET and hands the body and filtered metadata to consume.
 */
interface OriginScopedStreamingHttpClient {
    suspend fun <T> get(
        request: OriginScopedRequest,
        consume: suspend (InputStream, SafeResponseMetadata) -> T,
    ): HttpFetchResult<T>
}

/** Reads a bounded response body together with its filtered metadata. */
typealias SafeBodyConsumer<T> = suspend (InputStream, SafeResponseMetadata) -> T
