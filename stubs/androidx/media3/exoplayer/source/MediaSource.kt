// Stand-in for androidx.media3.exoplayer.source.MediaSource and DefaultMediaSourceFactory (media3 is
// not served): a source only opens its item's data once, as a player does before it is ready.
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/** The media of one item. */
interface MediaSource {
    /** Stand-in only: opens the item's data, throwing a DataSourceException when it cannot be read. */
    @Throws(IOException::class)
    fun probe()

    /** Makes [MediaSource]s. */
    fun interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

/** Makes sources that read through [dataSourceFactory]. */
class DefaultMediaSourceFactory(
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val uri = checkNotNull(mediaItem.localConfiguration) { "Media item has no URI" }.uri
        return object : MediaSource {
            override fun probe() {
                val source = dataSourceFactory.createDataSource()
                try {
                    source.open(DataSpec(uri))
                } finally {
                    source.close()
                }
            }
        }
    }
}
