/*
 * Lists the five character sets a response charset hint may name.
 */
package tv.lannetia.player.provider.http

enum class SafeCharsetHint { UTF_8, UTF_16LE, UTF_16BE, WINDOWS_1252, ISO_8859_1 }
