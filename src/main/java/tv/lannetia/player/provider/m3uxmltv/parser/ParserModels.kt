/*
 * Groups a flow's items into lists of at most the given size and emits the partial list left over
 * once upstream completes.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun <T> Flow<T>.boundedBatches(maximumBatchSize: Int): Flow<List<T>> = flow {
    require(maximumBatchSize > 0)
    val pending = ArrayList<T>(maximumBatchSize)
    collect { value ->
        pending += value
        if (pending.size == maximumBatchSize) {
            // Emits a copy because pending is cleared and reused for the next batch.
            emit(pending.toList())
            pending.clear()
        }
    }
    // With size 3 and 7 items this emits 3, 3, then 1; an empty flow emits nothing.
    if (pending.isNotEmpty()) emit(pending.toList())
}
