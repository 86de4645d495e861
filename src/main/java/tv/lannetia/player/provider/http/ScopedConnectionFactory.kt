package tv.lannetia.player.provider.http

import java.net.URL
import java.net.URLConnection

/**
 * Opens the connection for a URL, so connections can be created another way.
 */
fun interface ScopedConnectionFactory {
    fun open(url: URL): URLConnection
}
