/*
 * Typed lookups on a parsed JSON object; each one reads the entry as a string, trims it, treats
 * blank as absent, then converts it.
 */
@file:JvmName("XtreamJsonReaderKt")

package tv.lannetia.player.provider.xtream

import java.util.Locale

internal fun Map<String, XtreamJsonValue>.text(key: String): String? =
  this[key]?.stringOrNull()?.trim()?.takeIf { it.isNotEmpty() }

internal fun Map<String, XtreamJsonValue>.long(key: String): Long? = text(key)?.toLongOrNull()

internal fun Map<String, XtreamJsonValue>.int(key: String): Int? = text(key)?.toIntOrNull()

/**
 * Case-insensitive, so "TRUE" or "Yes" count; any other text, such as "2", yields null.
 */
internal fun Map<String, XtreamJsonValue>.boolean(key: String): Boolean? =
  when (text(key)?.lowercase(Locale.ROOT) ?: return null) {
    "1", "true", "yes" -> true
    "0", "false", "no" -> false
    else -> null
  }

internal fun Map<String, XtreamJsonValue>.objectValue(key: String): Map<String, XtreamJsonValue>? =
  this[key]?.objectOrNull()

internal fun Map<String, XtreamJsonValue>.arrayValue(key: String): List<XtreamJsonValue>? =
  this[key]?.arrayOrNull()
