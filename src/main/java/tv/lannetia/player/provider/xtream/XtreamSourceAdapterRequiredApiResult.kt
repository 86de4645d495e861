/*
 * Passes a response stream and the calling coroutine's Job to a parser, and returns the parser's
 * result.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

import tv.lannetia.player.provider.http.SafeResponseMetadata

/**
 * Throws IllegalStateException if the coroutine context has no Job.
 */
internal suspend inline fun <T> InputStream.requiredApiResult(
    metadata: SafeResponseMetadata,
    parse: (InputStream, Job) -> T,
): T = parse(this, checkNotNull(currentCoroutineContext()[Job]))
