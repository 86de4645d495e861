/*
 * Reads the HTTP status code on the IO dispatcher, because reading it can block on network I/O.
 */
package tv.lannetia.player.provider.http

import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun responseCode(connection: HttpsURLConnection): Int {
    return withContext(Dispatchers.IO) {
        connection.responseCode
    }
}
