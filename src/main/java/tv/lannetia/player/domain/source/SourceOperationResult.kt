/*
 * Result of a source operation: the completed source's id, or a failure reason.
 */
package tv.lannetia.player.domain.source

public sealed interface SourceOperationResult {
    public data class Completed(
        val sourceId: SourceId,
    ) : SourceOperationResult

    public data class Failed(
        val safeReason: RefreshState.FailureReason,
    ) : SourceOperationResult
}
