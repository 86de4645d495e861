/*
 * Outcome of a series-details load, where Available carries a snapshot and Failed carries a
 * refresh failure reason. Because the type is sealed, a when over it can cover both cases
 * exhaustively.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SeriesDetailsSnapshot

sealed interface XtreamSeriesDetailsResult {
    data class Available(
        val snapshot: SeriesDetailsSnapshot,
    ) : XtreamSeriesDetailsResult

    data class Failed(
        val safeReason: RefreshState.FailureReason,
    ) : XtreamSeriesDetailsResult
}
