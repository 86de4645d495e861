/*
 * Guards the generic connection test for Xtream sources. A descriptor of another type, or one
 * whose transport security differs from the access material's, fails with INVALID_DATA. Otherwise
 * the material becomes credential material, which is passed with the progress sink to the
 * delegate.
 */
package tv.lannetia.player.provider.xtream

import java.io.IOException

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceTestResult
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.domain.source.TestSourceConnection

class TestXtreamConnection(private val delegate: TestSourceConnection) {
    @Throws(IOException::class)
    suspend operator fun invoke(
        descriptor: SourceDescriptor,
        access: XtreamAccessMaterial,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceTestResult {
        if (
            descriptor.type != SourceType.XTREAM ||
            descriptor.transportSecurity != access.transportSecurity
        ) {
            return SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
        // Conversion happens only after both checks pass, so rejected input never produces
        // credential material.
        return delegate(descriptor, access.toCredentialMaterial(), progress)
    }
}
