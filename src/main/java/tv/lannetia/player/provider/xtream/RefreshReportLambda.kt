/*
 * Runs capability discovery for a source refresh once credential material arrives. The material is
 * converted into Xtream access material and held only inside use. Discovery then runs with the
 * refresh generation and batch sink, no catalogue observer, and the caller's progress sink.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.security.CredentialMaterial

internal class RefreshReportLambda(
    private val request: SourceRefreshRequest,
    private val adapter: XtreamSourceAdapter,
    private val sink: SourceBatchSink,
    private val progress: SourceProgressSink,
) : suspend (CredentialMaterial) -> XtreamCapabilityReport {
    override suspend fun invoke(material: CredentialMaterial): XtreamCapabilityReport =
        XtreamAccessMaterial.fromCredentialMaterial(material).use { accessMaterial ->
            if (accessMaterial.transportSecurity != request.descriptor.transportSecurity) {
                // A mismatch stops the refresh before discovery is called and is reported as
                // invalid data.
                throw XtreamAdapterException(RefreshState.FailureReason.INVALID_DATA)
            }
            adapter.discover(
                accessMaterial,
                XtreamSourceAdapter.StageContext(request.generation, sink),
                XtreamCatalogueObserver.NONE,
                progress,
            )
        }
}
