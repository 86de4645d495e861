/*
 * Loads one series' details with a provider key. The key is readable as UTF-8 text only inside
 * useUtf8Suspending, and is sent as the series_id of an optional get_series_info call. The parsed
 * result is mapped into a snapshot for the captured generation and series id.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.security.SecretValue

internal class SeriesDetailsKeyLambda(
    private val adapter: XtreamSourceAdapter,
    private val material: XtreamAccessMaterial,
    private val generation: SourceGeneration,
    private val seriesId: SeriesId,
) : suspend (SecretValue) -> XtreamSeriesDetailsResult {
    /**
     * An absent optional result returns Failed with INVALID_DATA instead of throwing.
     */
    override suspend fun invoke(providerKey: SecretValue): XtreamSeriesDetailsResult =
        providerKey.useUtf8Suspending { key ->
            val details = adapter.optionalApi(material, "get_series_info", mapOf("series_id" to key), seriesDetailsLoader())
                ?: return@useUtf8Suspending XtreamSeriesDetailsResult.Failed(RefreshState.FailureReason.INVALID_DATA)
            XtreamSeriesDetailsResult.Available(adapter.mapSeriesDetailsSnapshot(material, generation, seriesId, details))
        }
}
