// Stand-in for androidx.room.CoroutinesRoom: runs a generated DAO method's body off the main thread
// as a suspend call; cancelling the caller cancels the running query through its signal.
package androidx.room

import android.os.CancellationSignal
import java.util.concurrent.Callable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.coroutineContext

class CoroutinesRoom private constructor() {
    companion object {
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R =
            execute(db, inTransaction, null, callable)

        /**
         * Inside withTransaction the body runs on the transaction's thread (its connection holds the
         * transaction); otherwise on Dispatchers.IO. inTransaction wraps the body in its own transaction.
         */
        @JvmStatic
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            cancellationSignal: CancellationSignal?,
            callable: Callable<R>,
        ): R {
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }
            // Outside a transaction this runs on Dispatchers.IO; Room uses the database's query or
            // transaction executor.
            val dispatcher = coroutineContext[TransactionElement]?.dispatcher ?: Dispatchers.IO
            return coroutineScope {
                val result = async(dispatcher) {
                    if (inTransaction) db.runInTransaction(callable) else callable.call()
                }
                try {
                    result.await()
                } catch (e: CancellationException) {
                    cancellationSignal?.cancel()
                    throw e
                }
            }
        }
    }
}
