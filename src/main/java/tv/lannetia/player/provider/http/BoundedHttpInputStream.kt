/*
 * Caps how many body bytes can be read from a response stream and checks the coroutine job before
 * every read. IOExceptions from the source surface as HttpBodyReadException, and a body longer
 * than maximumBytes raises ResponseLimitException.
 */
package tv.lannetia.player.provider.http

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class BoundedHttpInputStream(
    source: InputStream,
    private val maximumBytes: Long,
    private val job: Job,
) : FilterInputStream(source) {
    var consumedBytes = 0L
        private set

    override fun read(): Int {
        job.ensureActive()
        // At the cap, one extra byte is probed: with maximumBytes 10, a 10-byte body ends with -1,
        // but an 11-byte body throws.
        if (consumedBytes == maximumBytes) {
            if (readFromSource() != -1) throw ResponseLimitException()
            return -1
        }
        return readFromSource().also { if (it != -1) consumedBytes++ }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        job.ensureActive()
        if (length == 0) return 0
        if (consumedBytes == maximumBytes) {
            if (readFromSource() != -1) throw ResponseLimitException()
            return -1
        }
        // Clamps the request to what remains, so length 4096 with 100 bytes left reads at most
        // 100.
        val permitted = minOf(length.toLong(), maximumBytes - consumedBytes).toInt()
        val count = try { super.read(buffer, offset, permitted) } catch (cause: IOException) {
            // Replace the low-level exception so its text is not passed on.
            throw HttpBodyReadException()
        }
        if (count > 0) consumedBytes += count
        return count
    }

    private fun readFromSource(): Int = try {
        super.read()
    } catch (cause: IOException) {
        throw HttpBodyReadException()
    }
}
