/*
 * Response handler that passes the body stream to the adapter's xmltvPrefix check and ignores the
 * response metadata.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import tv.lannetia.player.provider.http.SafeResponseMetadata

internal class XmltvProbeLambda(
    private val adapter: XtreamSourceAdapter,
) : suspend (InputStream, SafeResponseMetadata) -> Boolean {
    override suspend fun invoke(stream: InputStream, metadata: SafeResponseMetadata): Boolean =
        adapter.xmltvPrefix(stream)
}
