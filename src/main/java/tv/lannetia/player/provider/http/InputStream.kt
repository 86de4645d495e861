/*
 * Gets the connection's response body stream on the IO dispatcher, because fetching it can block.
 */
package tv.lannetia.player.provider.http

import java.io.InputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inputStream(connection: HttpsURLConnection): InputStream {
    return withContext(Dispatchers.IO) {
        connection.inputStream
    }
}
