/*
 * Fits a parser that needs the running Job into the response-handler shape, so the response
 * metadata is ignored.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext
import tv.lannetia.player.provider.http.SafeResponseMetadata

internal class OptionalApiResultLambda(
    private val parse: suspend (InputStream, Job) -> Any?,
) : suspend (InputStream, SafeResponseMetadata) -> Any? {
    /**
     * checkNotNull throws IllegalStateException if the calling coroutine context carries no Job.
     */
    override suspend fun invoke(stream: InputStream, metadata: SafeResponseMetadata): Any? =
        parse(stream, checkNotNull(coroutineContext[Job]))
}
