package tv.lannetia.player.provider.http

import java.net.URL
import java.net.URLConnection

/** Opens a connection to an already-validated target. */
fun interface HttpsConnectionFactory {
    /**
     * Only opens the connection; the HTTPS type check happens in the caller.
     */
    fun open(url: URL): URLConnection
}
