/*
 * Downloads an XMLTV guide and passes the response stream directly to the adapter's guide
 * importer, which writes into the sink given at construction. A progress event goes out before the
 * request starts. The returned fetch result wraps the import count or whatever failure the HTTP
 * client reports.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceProgress
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceProgressStage
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.security.SecretValue

internal class GuideResultFetcher(
    private val progress: SourceProgressSink,
    private val adapter: M3uXmltvSourceAdapter,
    private val request: SourceRefreshRequest,
    private val sink: SourceBatchSink
) {
    suspend operator fun invoke(
        guideUrl: SecretValue,
        headers: List<SecretRequestHeader>
    ): HttpFetchResult<M3uXmltvSourceAdapter.ImportCount> {
        // This is emitted before the request, so the downloading stage is reported even if the
        // download then fails.
        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_GUIDE))
        return adapter.httpClient.get(
            target = guideUrl,
            secretHeaders = headers,
            contentKind = HttpContentKind.XMLTV,
            limits = M3uXmltvSourceAdapter.GUIDE_HTTP_LIMITS
        ) { stream, _ ->
            adapter.importGuide(request, sink, progress, stream)
        }
    }
}
