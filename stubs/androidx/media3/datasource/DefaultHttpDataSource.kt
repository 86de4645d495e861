// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (media3 is not served): opens http(s)
// locators with HttpURLConnection and the factory's timeouts, user agent and redirect rule.
package androidx.media3.datasource

import androidx.media3.common.PlaybackException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/** An http(s) [DataSource]; a failure carries the PlaybackException code a device would report. */
class DefaultHttpDataSource private constructor(
    private val factory: Factory,
) : DataSource {
    private var connection: HttpURLConnection? = null

    override fun open(dataSpec: DataSpec): Long {
        var url = URL(dataSpec.uri.toString())
        repeat(MAX_REDIRECTS) {
            close()
            val opened = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = factory.connectTimeoutMs
                readTimeout = factory.readTimeoutMs
                factory.userAgent?.let { setRequestProperty("User-Agent", it) }
            }
            connection = opened
            val status = try {
                opened.responseCode
            } catch (timeout: SocketTimeoutException) {
                throw DataSourceException(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
            } catch (failure: IOException) {
                throw DataSourceException(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            }
            if (status in 200..299) return opened.contentLengthLong
            // HttpURLConnection follows same-protocol redirects itself, so one left here changes protocol.
            val location = opened.getHeaderField("Location")
            if (status !in 300..399 || location == null) throw DataSourceException(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
            if (!factory.allowCrossProtocolRedirects) throw DataSourceException(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
            url = URL(url, location)
        }
        throw DataSourceException(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
    }

    override fun close() {
        connection?.disconnect()
        connection = null
    }

    /** Settings for the http(s) sources it makes. */
    class Factory : DataSource.Factory {
        internal var allowCrossProtocolRedirects = false
        internal var connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS
        internal var readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS
        internal var userAgent: String? = null

        fun setAllowCrossProtocolRedirects(allow: Boolean): Factory = apply { allowCrossProtocolRedirects = allow }

        fun setConnectTimeoutMs(connectTimeoutMs: Int): Factory = apply { this.connectTimeoutMs = connectTimeoutMs }

        fun setReadTimeoutMs(readTimeoutMs: Int): Factory = apply { this.readTimeoutMs = readTimeoutMs }

        fun setUserAgent(userAgent: String?): Factory = apply { this.userAgent = userAgent }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(this)
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8_000
        private const val MAX_REDIRECTS = 20
    }
}
