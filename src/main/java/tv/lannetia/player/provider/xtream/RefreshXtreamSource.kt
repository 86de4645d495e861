/*
 * Refreshes a source through the generic refresh operation, passing the progress sink along, but
 * only when the repository reports its descriptor type as XTREAM.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshSource
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceOperationResult
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceType

class RefreshXtreamSource(
    private val repository: SourceRepository,
    private val delegate: RefreshSource,
) {
    suspend operator fun invoke(
        sourceId: SourceId,
        progress: SourceProgressSink = SourceProgressSink.NONE,
    ): SourceOperationResult =
        if (repository.descriptor(sourceId)?.type == SourceType.XTREAM) {
            delegate(sourceId, progress)
        } else {
            SourceOperationResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
}
