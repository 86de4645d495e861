// Stand-in for androidx.media3.datasource.DataSource, DataSpec and DataSourceException (media3 is not
// served): a source the stand-in player opens once to learn whether a locator can be read.
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException

/** Reads the data at a [DataSpec]. */
interface DataSource {
    /** Opens the data and returns its length, or -1 when unknown; fails with [DataSourceException]. */
    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    /**
     * Only open and close; media3 sources also read.
     */
    fun close()

    /** Makes [DataSource]s. */
    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

/** Where to read. */
class DataSpec(@JvmField val uri: Uri)

/** A read failure; [reason] is a PlaybackException error code. */
class DataSourceException(@JvmField val reason: Int) : IOException("Data source error $reason")
