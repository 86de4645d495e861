/*
 * Deletes a source through the generic delete operation, but only when the repository reports its
 * descriptor type as XTREAM.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.DeleteSource
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceOperationResult
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceType

class DeleteXtreamSource(
    private val repository: SourceRepository,
    private val delegate: DeleteSource,
) {
    /**
     * An unknown id gives a null descriptor, which fails the type check, so it returns
     * INVALID_DATA without reaching the delegate.
     */
    suspend operator fun invoke(sourceId: SourceId): SourceOperationResult =
        if (repository.descriptor(sourceId)?.type == SourceType.XTREAM) {
            delegate(sourceId)
        } else {
            SourceOperationResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
}
