/*
 * Wraps a response stream so that each read first checks the job for cancellation, underlying I/O
 * errors surface as ScopedBodyReadException, and at most maximumBytes are returned; at the cap,
 * one probe byte tells a clean end of stream from a ScopedResponseLimitException.
 */
package tv.lannetia.player.provider.http

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class ScopedBoundedInputStream(
    source: InputStream,
    private val maximumBytes: Long,
    private val job: Job,
) : FilterInputStream(source) {
    private var consumed = 0L

    override fun read(): Int {
        job.ensureActive()
        // Probing one extra byte separates a body of exactly maximumBytes, which ends normally,
        // from a longer one.
        if (consumed == maximumBytes) {
            if (readSource() != -1) throw ScopedResponseLimitException()
            return -1
        }
        val value = readSource()
        if (value != -1) consumed += 1
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        job.ensureActive()
        if (length == 0) return 0
        if (consumed == maximumBytes) {
            if (readSource() != -1) throw ScopedResponseLimitException()
            return -1
        }
        // With maximumBytes 10, consumed 8 and length 100, only 2 bytes are requested.
        val permitted = minOf(length.toLong(), maximumBytes - consumed).toInt()
        val count = try {
            super.read(buffer, offset, permitted)
        } catch (_: IOException) {
            throw ScopedBodyReadException()
        }
        if (count > 0) consumed += count
        return count
    }

    private fun readSource(): Int =
        try {
            super.read()
        } catch (_: IOException) {
            throw ScopedBodyReadException()
        }
}
