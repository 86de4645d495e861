// Stand-in for androidx.room's withTransaction (room-ktx): runs a suspend block as one transaction.
// Android SQLite transactions belong to a thread, so the block gets a thread of its own for its
// whole run and every DAO call inside is sent back to that thread; a throw rolls everything back.
package androidx.room

import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/** Marks coroutines running inside a transaction of [database] on [dispatcher]'s single thread. */
internal class TransactionElement(
    val database: RoomDatabase,
    val dispatcher: CoroutineDispatcher,
) : AbstractCoroutineContextElement(TransactionElement) {
    companion object Key : CoroutineContext.Key<TransactionElement>
}

/**
 * Commits when [block] returns and rolls back when it throws; a nested call joins the outer
 * transaction.
 */
suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R {
    val outer = coroutineContext[TransactionElement]
    if (outer != null && outer.database === this) {
        // room-ktx begins a nested transaction here, so a failed inner block also rolls back the
        // outer one.
        return block()
    }
    val executor = Executors.newSingleThreadExecutor { Thread(it, "room-transaction") }
    try {
        val dispatcher = executor.asCoroutineDispatcher()
        return withContext(dispatcher + TransactionElement(this, dispatcher)) {
            beginTransaction()
            try {
                block().also { setTransactionSuccessful() }
            } finally {
                endTransaction()
            }
        }
    } finally {
        executor.shutdown()
    }
}
