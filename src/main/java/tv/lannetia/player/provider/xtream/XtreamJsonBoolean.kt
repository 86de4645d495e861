/*
 * Wraps a parsed JSON boolean, giving it back as the text true or false; toString hides the value.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonBoolean(
    private val raw: Boolean,
) : XtreamJsonValue {
    override fun stringOrNull(): String = raw.toString()

    override fun toString(): String = "XtreamJsonBoolean([REDACTED])"
}
