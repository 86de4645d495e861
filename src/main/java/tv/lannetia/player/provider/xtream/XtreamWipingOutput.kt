package tv.lannetia.player.provider.xtream

import java.io.ByteArrayOutputStream

/** Byte buffer whose contents can be zeroed before it is reset. */
internal class XtreamWipingOutput : ByteArrayOutputStream() {
    /**
     * Zeroing first clears old bytes, because reset alone keeps the buffer contents.
     */
    fun wipe() {
        buf.fill(0)
        reset()
    }
}
