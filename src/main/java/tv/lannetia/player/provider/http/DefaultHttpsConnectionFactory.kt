/*
 * Opens connections through the platform's URL.openConnection with no extra configuration.
 */
package tv.lannetia.player.provider.http

import java.net.URL
import java.net.URLConnection

internal object DefaultHttpsConnectionFactory : HttpsConnectionFactory {
    override fun open(url: URL): URLConnection = url.openConnection()
}
