/*
 * Returns a suspend parse step for the series listing. Each call creates its own seriesPending
 * list and shares it with a new SeriesCountsCollector. The item cap comes from the series limit in
 * the access limits. After parsing, any leftover staged series go out as one last batch tagged
 * with the stage generation, and the parser's counts are returned unchanged.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import java.util.ArrayList
import kotlinx.coroutines.Job
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedSeries
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.Companion.BATCH_SIZE
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.StageContext

/**
 * Builds the series parse step; when stage is null records are only observed and counted, nothing
 * is staged. SeriesCountsCollector is expected to flush full batches into seriesPending itself.
 */
@Suppress("LongParameterList")
internal fun seriesCountsLoader(
    access: XtreamAccessMaterial,
    stage: StageContext?,
    observer: XtreamCatalogueObserver,
    seriesSamples: MutableList<XtreamSeriesRecord>,
    adapter: XtreamSourceAdapter,
    seriesCategories: Map<String, XtreamCategoryRecord>,
): suspend (InputStream, Job) -> ParseCounts =
    { input, job ->
        val seriesPending = ArrayList<StagedSeries>(BATCH_SIZE)
        val parsed =
            XtreamCatalogueParser.series(
                input = input,
                job = job,
                maximumItems = access.limits.effectiveLimit(access.limits.maximumSeriesItems),
                consume = SeriesCountsCollector(observer, seriesSamples, access, stage, seriesPending, adapter, seriesCategories),
            )
        if (stage != null && seriesPending.isNotEmpty()) {
            // This runs only after the parser returns, so a tail smaller than BATCH_SIZE still
            // reaches the sink; it is skipped when nothing is left or when stage is null.
            stage.sink.accept(SourceCatalogueBatch(stage.generation, seriesItems = seriesPending))
        }
        parsed
    }
