/*
 * Abstracts a suspending delay in milliseconds, so callers can pause between retries.
 */
package tv.lannetia.player.provider.http

interface RetrySleeper {
    suspend fun sleep(milliseconds: Long)
}
