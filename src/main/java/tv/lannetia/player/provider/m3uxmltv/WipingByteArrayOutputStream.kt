package tv.lannetia.player.provider.m3uxmltv

import java.io.ByteArrayOutputStream

/**
 * Its public reset only rewinds the count; this wipe zeroes the buffer first.
 */
internal class WipingByteArrayOutputStream : ByteArrayOutputStream() {
    // Zeroes the whole backing buffer before resetting so written bytes don't linger in memory.
    fun wipe() {
        buf.fill(0)
        reset()
    }
}
