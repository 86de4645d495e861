/*
 * Parses a live listing whose item count is capped by the access limits, feeds each record through
 * a LiveCountsCollector, and returns the parser's counts. Each call creates its own pending list
 * and shares it with the collector, which sends every full batch. After parsing returns, any
 * remainder is sent as one last batch.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.Companion.BATCH_SIZE

internal class LiveCountsParser(
    private val access: XtreamAccessMaterial,
    private val stage: XtreamSourceAdapter.StageContext?,
    private val observer: XtreamCatalogueObserver,
    private val catchUpDetected: Ref.BooleanRef,
    private val liveSamples: ArrayList<XtreamLiveRecord>,
    private val adapter: XtreamSourceAdapter,
    private val liveCategories: LinkedHashMap<String, XtreamCategoryRecord>
) : suspend (InputStream, Job) -> ParseCounts {
    override suspend fun invoke(stream: InputStream, job: Job): ParseCounts {
        // Because the list is created on each call, batches from separate parses never mix; its
        // initial capacity matches the batch size.
        val pending = ArrayList<StagedChannel>(BATCH_SIZE)
        val counts = XtreamCatalogueParser.live(
            input = stream,
            job = job,
            maximumItems = access.limits.effectiveLimit(access.limits.maximumLiveItems),
            consume = LiveCountsCollector(
                observer,
                catchUpDetected,
                liveSamples,
                access,
                stage,
                pending,
                adapter,
                liveCategories
            )
        )
        // Without this final flush, a trailing partial batch would never reach the sink. Nothing
        // is sent when stage is null or pending is empty.
        stage?.let { staging ->
            if (pending.isNotEmpty()) staging.sink.accept(
                SourceCatalogueBatch(
                    generation = staging.generation,
                    channels = pending
                )
            )
        }
        return counts
    }
}
