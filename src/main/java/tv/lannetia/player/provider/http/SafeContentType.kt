/*
 * Enumerates the content categories a response may be classified as, UNKNOWN included.
 */
package tv.lannetia.player.provider.http

enum class SafeContentType { M3U, XML, JSON, TEXT, BINARY, UNKNOWN }
