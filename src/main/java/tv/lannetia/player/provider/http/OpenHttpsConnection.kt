package tv.lannetia.player.provider.http

import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Returns null when the opened connection is not an HTTPS connection. */
internal suspend fun openHttpsConnection(
    connectionFactory: HttpsConnectionFactory,
    uri: URI,
): HttpsURLConnection? {
    // Opening may block, so it runs on the IO dispatcher. A non-HTTPS connection yields null
    // instead of throwing, and is not closed here.
    return withContext(Dispatchers.IO) {
        val connection = connectionFactory.open(uri.toURL())
        connection as? HttpsURLConnection
    }
}
