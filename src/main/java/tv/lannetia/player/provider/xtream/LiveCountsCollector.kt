/*
 * Handles each live record the parser emits. It notifies the observer, keeps a capped sample list
 * and a sticky catch-up flag, and, when a staging context exists, maps each record into a pending
 * list that is sent to the sink in fixed-size batches. The parser that creates this collector owns
 * the pending list and flushes whatever is left once parsing ends.
 */
package tv.lannetia.player.provider.xtream

import kotlin.jvm.internal.Ref
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.provider.xtream.XtreamSourceAdapter.Companion.BATCH_SIZE

internal class LiveCountsCollector(
    private val observer: XtreamCatalogueObserver,
    private val catchUpDetected: Ref.BooleanRef,
    private val liveSamples: ArrayList<XtreamLiveRecord>,
    private val access: XtreamAccessMaterial,
    private val stage: XtreamSourceAdapter.StageContext?,
    private val pending: ArrayList<StagedChannel>,
    private val adapter: XtreamSourceAdapter,
    private val liveCategories: LinkedHashMap<String, XtreamCategoryRecord>
) : suspend (XtreamLiveRecord) -> Unit {
    override suspend fun invoke(channel: XtreamLiveRecord) {
        observer.live(channel)
        // This is a sticky OR: once any channel reports catch-up, the flag stays true for the rest
        // of the run.
        catchUpDetected.element = catchUpDetected.element || channel.catchUpAvailable
        // With maximumEpgChannels at 3, only the first three records are kept here, while later
        // ones still reach the observer.
        if (liveSamples.size < access.limits.maximumEpgChannels) liveSamples.add(channel)
        val staging = stage ?: return
        pending += adapter.mapLive(
            access = access,
            generation = staging.generation,
            record = channel,
            allowedCategories = liveCategories.keys
        )
        if (pending.size == BATCH_SIZE) {
            staging.sink.accept(
                SourceCatalogueBatch(
                    generation = staging.generation,
                    channels = pending.toList()
                )
            )
            // toList copies the list before this clear, so the batch handed to the sink is not
            // emptied.
            pending.clear()
        }
    }
}
