package tv.lannetia.player.debugcatalogue

import java.util.concurrent.atomic.AtomicLong

// Hands out increasing tokens; only the most recently issued one counts as latest.
internal class LatestLoadGuard {
    private val value = AtomicLong()

    /**
     * Each call supersedes every earlier token, e.g. after tokens 1 and 2, isLatest(1) is false.
     */
    fun next(): Long = value.incrementAndGet()
    fun isLatest(token: Long): Boolean = value.get() == token
}
