/*
 * Builds the VOD parse step. vodCountsLoader creates a pending list for each call and hands it to
 * vodCounter. vodCounter reports every record to the observer and, when staging, maps and buffers
 * it and sends each full batch to the sink. After the parser finishes, the loader sends whatever
 * remains. With a null stage, records are only observed.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import java.util.ArrayList
import kotlinx.coroutines.Job
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedVodItem
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.Companion.BATCH_SIZE
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.StageContext

@Suppress("LongParameterList")
internal fun vodCountsLoader(
    access: XtreamAccessMaterial,
    stage: StageContext?,
    observer: XtreamCatalogueObserver,
    adapter: XtreamSourceAdapter,
    vodCategories: Map<String, XtreamCategoryRecord>,
): suspend (InputStream, Job) -> ParseCounts =
    { input, job ->
        val vodPending = ArrayList<StagedVodItem>(BATCH_SIZE)
        val parsed =
            XtreamCatalogueParser.vod(
                input = input,
                job = job,
                maximumItems = access.limits.effectiveLimit(access.limits.maximumVodItems),
                consume = vodCounter(observer, stage, vodPending, adapter, access, vodCategories),
            )
        if (stage != null && vodPending.isNotEmpty()) {
            // This sends the final partial batch; for example, 600 records give two full batches
            // from vodCounter and 100 here.
            stage.sink.accept(SourceCatalogueBatch(stage.generation, vodItems = vodPending))
        }
        parsed
    }

@Suppress("LongParameterList")
internal fun vodCounter(
    observer: XtreamCatalogueObserver,
    stage: StageContext?,
    pending: MutableList<StagedVodItem>,
    adapter: XtreamSourceAdapter,
    access: XtreamAccessMaterial,
    vodCategories: Map<String, XtreamCategoryRecord>,
): suspend (XtreamVodRecord) -> Unit =
    { record ->
        observer.vod(record)
        if (stage != null) {
            pending.add(adapter.mapVod(access, stage.generation, record, vodCategories.keys))
            // Staged items are handed to the sink in batches of 250.
            if (pending.size == BATCH_SIZE) {
                // toList copies the buffer because pending is cleared and reused right after;
                // passing pending itself would let the batch already sent be emptied.
                stage.sink.accept(SourceCatalogueBatch(stage.generation, vodItems = pending.toList()))
                pending.clear()
            }
        }
    }
