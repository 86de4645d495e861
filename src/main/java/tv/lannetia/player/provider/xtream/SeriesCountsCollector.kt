/*
 * Handles each series record the parser emits. It tells the observer, keeps up to
 * maximumSeriesDetailItems samples, and, while staging is active, maps the record into the pending
 * list. Once that list reaches BATCH_SIZE, the pending items are sent to the sink as a seriesItems
 * batch. The caller owns the pending list and must flush any remainder.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedSeries
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.Companion.BATCH_SIZE

internal class SeriesCountsCollector(
    private val observer: XtreamCatalogueObserver,
    private val seriesSamples: MutableList<XtreamSeriesRecord>,
    private val access: XtreamAccessMaterial,
    private val stage: XtreamSourceAdapter.StageContext?,
    private val pending: ArrayList<StagedSeries>,
    private val adapter: XtreamSourceAdapter,
    private val seriesCategories: Map<String, XtreamCategoryRecord>
) : suspend (XtreamSeriesRecord) -> Unit {
    override suspend fun invoke(series: XtreamSeriesRecord) {
        observer.series(series)
        // With a limit of 2, the records A, B and C leave the samples as [A, B]; C still reaches
        // the observer.
        if (seriesSamples.size < access.limits.maximumSeriesDetailItems) seriesSamples.add(series)
        // A null stage means only observing and sampling happen, and nothing is mapped or staged.
        val staging = stage ?: return
        pending += adapter.mapSeries(
            access = access,
            generation = staging.generation,
            record = series,
            allowedCategories = seriesCategories.keys
        )
        if (pending.size == BATCH_SIZE) {
            staging.sink.accept(
                SourceCatalogueBatch(
                    generation = staging.generation,
                    seriesItems = pending.toList()
                )
            )
            pending.clear()
        }
    }
}
