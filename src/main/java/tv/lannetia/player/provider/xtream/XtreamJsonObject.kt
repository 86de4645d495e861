/*
 * Wraps a parsed JSON object so callers read its fields through objectOrNull as a key-to-value
 * map.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonObject(
    private val raw: Map<String, XtreamJsonValue>,
) : XtreamJsonValue {
    override fun objectOrNull(): Map<String, XtreamJsonValue> = raw

    /**
     * Sorts the keys so the output keeps the same order whatever the map order, and never shows
     * values.
     */
    override fun toString(): String = "XtreamJsonObject(keys=${raw.keys.sorted()})"
}
