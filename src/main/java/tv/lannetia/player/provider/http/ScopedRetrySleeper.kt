/*
 * Single-method suspending delay; as a fun interface, a lambda can implement it.
 */
package tv.lannetia.player.provider.http

fun interface ScopedRetrySleeper {
    suspend fun sleep(milliseconds: Long)
}
