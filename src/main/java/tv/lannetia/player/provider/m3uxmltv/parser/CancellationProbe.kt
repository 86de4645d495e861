/*
 * Single-method check that throws to stop work on cancellation; NONE does nothing.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

fun interface CancellationProbe {
    fun throwIfCancelled()

    companion object {
        val NONE: CancellationProbe = CancellationProbe {}
    }
}
