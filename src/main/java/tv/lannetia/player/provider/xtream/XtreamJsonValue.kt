/*
 * Common JSON value type; each accessor returns null unless a subtype overrides it.
 */
package tv.lannetia.player.provider.xtream

internal sealed interface XtreamJsonValue {
  fun stringOrNull(): String? = null
  fun objectOrNull(): Map<String, XtreamJsonValue>? = null
  fun arrayOrNull(): List<XtreamJsonValue>? = null
}
