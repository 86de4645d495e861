// Stand-in for androidx.media3.datasource.DefaultDataSource (media3 is not served): android assets
// (asset:///path) are read from the app's assets, every other locator goes to the base source.
package androidx.media3.datasource

import android.content.Context
import androidx.media3.common.PlaybackException
import java.io.IOException

/** Picks the source by the locator's scheme. */
class DefaultDataSource private constructor(
    private val context: Context,
    private val baseDataSource: DataSource,
) : DataSource {
    override fun open(dataSpec: DataSpec): Long {
        // Only asset locators are read here; media3 also reads file, content and data locators
        // itself.
        if (dataSpec.uri.scheme != "asset") return baseDataSource.open(dataSpec)
        val path = dataSpec.uri.path.orEmpty().removePrefix("/").removePrefix("android_asset/")
        return try {
            context.assets.open(path).use { it.available().toLong() }
        } catch (missing: IOException) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
    }

    override fun close() = baseDataSource.close()

    /** Makes sources over [baseDataSourceFactory]. */
    class Factory(
        context: Context,
        private val baseDataSourceFactory: DataSource.Factory,
    ) : DataSource.Factory {
        private val context = context.applicationContext ?: context

        override fun createDataSource(): DataSource = DefaultDataSource(context, baseDataSourceFactory.createDataSource())
    }
}
