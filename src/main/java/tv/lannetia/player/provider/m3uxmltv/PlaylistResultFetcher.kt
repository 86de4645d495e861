/*
 * Downloads an M3U playlist and streams it into the adapter's playlist importer. The importer also
 * receives the response metadata, the optional channel alias map, and the request, sink and
 * progress sink given at construction. The progress stage is emitted first. The HTTP client then
 * runs the import as its body callback under the playlist size limits.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.domain.source.ChannelAlias
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceProgress
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceProgressStage
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.security.SecretValue

internal class PlaylistResultFetcher(
    private val progress: SourceProgressSink,
    private val adapter: M3uXmltvSourceAdapter,
    private val request: SourceRefreshRequest,
    private val sink: SourceBatchSink,
    private val aliases: LinkedHashMap<ChannelAlias, ChannelId?>?
) {
    suspend operator fun invoke(
        playlistUrl: SecretValue,
        headers: List<SecretRequestHeader>
    ): HttpFetchResult<M3uXmltvSourceAdapter.ImportCount> {
        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_PLAYLIST))
        return adapter.httpClient.get(
            target = playlistUrl,
            secretHeaders = headers,
            contentKind = HttpContentKind.M3U,
            limits = M3uXmltvSourceAdapter.PLAYLIST_HTTP_LIMITS
        ) { stream, metadata ->
            adapter.importPlaylist(
                request = request,
                sink = sink,
                progress = progress,
                input = stream,
                metadata = metadata,
                channelAliases = aliases
            )
        }
    }
}
