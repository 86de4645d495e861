/*
 * Tests a source by checking that the credential's guide presence matches the descriptor's XMLTV
 * capability, then probing the playlist and then the guide. HTTP failures map through
 * toRefreshReason, while empty content maps to INVALID_DATA; the access material is closed when
 * the use block ends.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceProbeRequest
import tv.lannetia.player.domain.source.SourceProgress
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceProgressStage
import tv.lannetia.player.domain.source.SourceTestResult
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.security.CredentialMaterial

internal suspend fun M3uXmltvSourceAdapter.testConnectionBody(
    request: SourceProbeRequest,
    progress: SourceProgressSink,
    material: CredentialMaterial,
): SourceTestResult = M3uXmltvAccessMaterial.fromCredentialMaterial(material).use { access ->
    if (access.hasXmltv != request.descriptor.capabilities.contains(SourceCapability.XMLTV_GUIDE)) {
        // A mismatch either way fails before any request is made: a guide credential without the
        // capability, or the capability without a guide credential.
        return@use SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
    }
    progress.emit(SourceProgress(SourceProgressStage.CONNECTING))
    val playlist = access.usePlaylist { target, headers -> probePlaylist(target, headers) }
    // A successful probe that counts zero channels is treated as invalid data rather than as an
    // available source.
    if (playlist !is HttpFetchResult.Success || playlist.value == 0) {
        return@use SourceTestResult.Failed(
            when (playlist) {
                is HttpFetchResult.Failure -> playlist.failure.toRefreshReason()
                else -> RefreshState.FailureReason.INVALID_DATA
            },
        )
    }
    when (val guide = access.useXmltv { target, headers -> fetchGuide(target, headers) }) {
        // A null guide result leaves availability to the playlist probe alone.
        null -> SourceTestResult.Available
        is HttpFetchResult.Success -> if (guide.value == 0L) {
            SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        } else {
            SourceTestResult.Available
        }
        is HttpFetchResult.Failure -> SourceTestResult.Failed(guide.failure.toRefreshReason())
    }
}
