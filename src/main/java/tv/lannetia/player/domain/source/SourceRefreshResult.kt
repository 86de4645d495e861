/*
 * Outcome of a refresh: the completed generation, or a failure reason.
 */
package tv.lannetia.player.domain.source

public sealed interface SourceRefreshResult {
    public data class Completed(public val generation: SourceGeneration) : SourceRefreshResult
    public data class Failed(public val safeReason: RefreshState.FailureReason) : SourceRefreshResult
}
