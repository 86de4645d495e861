/*
 * Signals an I/O failure whose message reports an oversized response.
 */
package tv.lannetia.player.provider.http

import java.io.IOException

internal class ResponseLimitException : IOException("RESPONSE_TOO_LARGE")
