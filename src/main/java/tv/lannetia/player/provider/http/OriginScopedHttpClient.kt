/*
 * Declares private lowercase scheme names for HTTPS and plain HTTP.
 */
package tv.lannetia.player.provider.http

private const val HTTPS_SCHEME = "https"

private const val HTTP_SCHEME = "http"
