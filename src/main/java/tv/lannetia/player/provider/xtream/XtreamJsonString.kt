/*
 * Wraps a JSON string; toString never prints its content.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonString(private val raw: String) : XtreamJsonValue {
  override fun stringOrNull(): String = raw
  override fun toString(): String = "XtreamJsonString([REDACTED])"
}
