/*
 * Result of testing a source: available, or failed with a RefreshState failure reason.
 */
package tv.lannetia.player.domain.source

sealed interface SourceTestResult {
    data object Available : SourceTestResult

    data class Failed(
        val safeReason: RefreshState.FailureReason,
    ) : SourceTestResult
}
