/*
 * Wraps a parsed JSON array so callers read its elements through arrayOrNull.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonArray(
    private val raw: List<XtreamJsonValue>,
) : XtreamJsonValue {
    override fun arrayOrNull(): List<XtreamJsonValue> = raw

    /**
     * Shows only the element count, never the elements.
     */
    override fun toString(): String = "XtreamJsonArray(size=${raw.size})"
}
