/*
 * Holds retry limits and computes an exponential backoff delay that doubles with each attempt up
 * to a cap.
 */
package tv.lannetia.player.playback

data class RetryPolicy(
    val maximumAttempts: Int = 3,
    val initialDelayMillis: Long = 500L,
    val maximumDelayMillis: Long = 2_000L,
) {
    init {
        require(maximumAttempts in 0..10)
        require(initialDelayMillis >= 0L)
        // Guarantees the cap never undercuts the first delay.
        require(maximumDelayMillis >= initialDelayMillis)
    }

    /**
     * Attempts start at 1. With the defaults, attempts 1, 2, 3 and 4 give 500, 1000, 2000 and 2000
     * ms.
     */
    fun delayMillis(attempt: Int): Long {
        require(attempt > 0)
        var delay = initialDelayMillis
        repeat(attempt - 1) {
            delay = (delay * 2L).coerceAtMost(maximumDelayMillis)
        }
        return delay
    }
}
