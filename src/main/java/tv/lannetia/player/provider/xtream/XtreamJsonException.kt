/*
 * Signals a JSON parse failure; its message and toString carry only the reason name.
 */
package tv.lannetia.player.provider.xtream

internal class XtreamJsonException(
    val reason: XtreamJsonFailureReason,
) : Exception(reason.name) {
    override fun toString(): String = "XtreamJsonException(${reason.name})"
}
