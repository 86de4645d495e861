/*
 * An IOException carrying only the fixed text NETWORK_UNAVAILABLE, not the underlying error's
 * message.
 */
package tv.lannetia.player.provider.http

import java.io.IOException

internal class HttpBodyReadException : IOException("NETWORK_UNAVAILABLE")
