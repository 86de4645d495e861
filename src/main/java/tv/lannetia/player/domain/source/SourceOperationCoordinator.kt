/*
 * Holds one Mutex per source id, created on first use and reused by later calls.
 */
package tv.lannetia.player.domain.source

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SourceOperationCoordinator {
    private val sourceLocks = ConcurrentHashMap<SourceId, Mutex>()

    // Serializes operations per source; different sources run independently.
    suspend fun <T> exclusive(sourceId: SourceId, operation: suspend () -> T): T {
        val lock = sourceLocks.getOrPut(sourceId) { Mutex() }
        // kotlinx Mutex is not reentrant, so calling exclusive for the same id from inside
        // operation would suspend forever.
        return lock.withLock { operation() }
    }
}
