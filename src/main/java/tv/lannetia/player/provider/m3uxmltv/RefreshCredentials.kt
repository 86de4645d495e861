/*
 * Runs one refresh of an M3U/XMLTV source from credential material. The playlist is fetched first,
 * then the aliases collected from it are staged, and then the guide is fetched. The access
 * material is opened with use, so it is closed on every return path. Each fetch result maps to a
 * Completed or Failed refresh, and zero accepted items counts as invalid data.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.domain.source.ChannelAlias
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.domain.source.SourceRefreshResult
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.security.CredentialMaterial

internal suspend fun M3uXmltvSourceAdapter.refreshCredentials(
    material: CredentialMaterial,
    request: SourceRefreshRequest,
    progress: SourceProgressSink,
    sink: SourceBatchSink,
): SourceRefreshResult = M3uXmltvAccessMaterial.fromCredentialMaterial(material).use { accessMaterial ->
    if (accessMaterial.hasXmltv != request.descriptor.capabilities.contains(SourceCapability.XMLTV_GUIDE)) {
        // The material's guide presence must match the descriptor's XMLTV capability. For example,
        // material with a guide but no capability fails as invalid data before any fetch.
        return@use SourceRefreshResult.Failed(RefreshState.FailureReason.INVALID_DATA)
    }
    val aliases = if (
        request.descriptor.capabilities.contains(SourceCapability.XMLTV_GUIDE)
    ) {
        // Insertion-ordered map so aliases are staged in playlist order; null means no guide, so
        // the playlist import collects no aliases.
        linkedMapOf<ChannelAlias, ChannelId?>()
    } else {
        null
    }
    val playlist = accessMaterial.usePlaylist { target, headers ->
        PlaylistResultFetcher(progress, this, request, sink, aliases)(target, headers)
    }
    when (playlist) {
        is HttpFetchResult.Success ->
            if (playlist.value.accepted == 0L) {
                // A successful HTTP fetch that accepted nothing still fails the refresh, so the
                // guide is never fetched and no aliases are staged.
                return@use SourceRefreshResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            }
        is HttpFetchResult.Failure ->
            return@use SourceRefreshResult.Failed(playlist.failure.toRefreshReason())
    }
    if (aliases != null) {
        stageAliases(request, sink, aliases)
        aliases.clear()
    }
    when (
        val guide = accessMaterial.useXmltv { target, headers ->
            GuideResultFetcher(progress, this, request, sink)(target, headers)
        }
    ) {
        // When useXmltv yields null, the refresh completes on the playlist alone with the
        // request's generation.
        null -> SourceRefreshResult.Completed(request.generation)
        is HttpFetchResult.Success ->
            if (guide.value.accepted == 0L) {
                SourceRefreshResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            } else {
                SourceRefreshResult.Completed(request.generation)
            }
        is HttpFetchResult.Failure ->
            SourceRefreshResult.Failed(guide.failure.toRefreshReason())
    }
}
