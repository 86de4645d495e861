/*
 * Stands in for an underlying body-read I/O error, carrying a fixed message.
 */
package tv.lannetia.player.provider.http

import java.io.IOException

internal class ScopedBodyReadException : IOException("NETWORK_UNAVAILABLE")
