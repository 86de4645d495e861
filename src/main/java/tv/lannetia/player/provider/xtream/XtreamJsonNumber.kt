/*
 * Wraps a JSON number as its raw text, which stringOrNull returns unchanged; toString hides it.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonNumber(
    private val raw: String,
) : XtreamJsonValue {
    override fun stringOrNull(): String = raw

    override fun toString(): String = "XtreamJsonNumber([REDACTED])"
}
