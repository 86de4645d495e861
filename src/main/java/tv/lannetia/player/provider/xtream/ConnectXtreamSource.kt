/*
 * Guards the generic connect operation for Xtream sources. A descriptor whose type is not XTREAM,
 * or whose transport security differs from the access material's, is rejected. Otherwise the
 * material is converted to credential material and forwarded with the progress sink to the
 * delegate.
 */
package tv.lannetia.player.provider.xtream

import java.io.IOException

import tv.lannetia.player.domain.source.ConnectSource
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceOperationResult
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceType

class ConnectXtreamSource(private val delegate: ConnectSource) {
    @Throws(IOException::class)
    suspend operator fun invoke(
        descriptor: SourceDescriptor,
        access: XtreamAccessMaterial,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceOperationResult {
        if (
            descriptor.type != SourceType.XTREAM ||
            descriptor.transportSecurity != access.transportSecurity
        ) {
            // A mismatch is returned as an INVALID_DATA result rather than thrown, so the delegate
            // never receives the converted material.
            return SourceOperationResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
        return delegate(descriptor, access.toCredentialMaterial(), progress)
    }
}
