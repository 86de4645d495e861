/*
 * IOException subtype whose message is always the fixed code RESPONSE_TOO_LARGE.
 */
package tv.lannetia.player.provider.http

import java.io.IOException

internal class ScopedResponseLimitException : IOException("RESPONSE_TOO_LARGE")
