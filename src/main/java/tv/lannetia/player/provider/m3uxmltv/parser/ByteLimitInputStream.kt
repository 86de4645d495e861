/*
 * Counts bytes passed through and caps each read so the total stays within maximumBytes; at the
 * cap, a further read probes one byte and throws SafeParseException with INPUT_TOO_LARGE if any
 * remain, otherwise reports end of stream.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.io.FilterInputStream
import java.io.InputStream

class ByteLimitInputStream(
    source: InputStream,
    private val maximumBytes: Long,
) : FilterInputStream(source) {
    /**
     * Bytes delivered so far, from zero up to maximumBytes.
     */
    private var consumed = 0L

    override fun read(): Int {
        // At the limit, probe one more byte: anything left means the input is too large.
        if (consumed == maximumBytes) {
            if (super.read() != -1) {
                throw SafeParseException(ParseDiagnosticCode.INPUT_TOO_LARGE)
            }
            return -1
        }
        return super.read().also { value -> if (value != -1) consumed += 1L }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }
        if (consumed == maximumBytes) {
            if (super.read() != -1) {
                throw SafeParseException(ParseDiagnosticCode.INPUT_TOO_LARGE)
            }
            return -1
        }
        // E.g. limit 10, consumed 7, length 8 requests only 3 bytes.
        val amount = minOf(length.toLong(), maximumBytes - consumed).toInt()
        val count = super.read(buffer, offset, amount)
        if (count > 0) {
            consumed += count
        }
        return count
    }
}
