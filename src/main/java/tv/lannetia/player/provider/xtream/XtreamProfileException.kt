/*
 * Wraps an XtreamProfileFailureReason and an optional set of missing field names as an exception.
 * The companion helper builds the message before the superclass constructor runs, while toString
 * shows only the reason name.
 */
package tv.lannetia.player.provider.xtream

class XtreamProfileException(
    val reason: XtreamProfileFailureReason,
    val missingFields: Set<String> = emptySet(),
) : Exception(messageFor(reason, missingFields)) {

    override fun toString(): String {
        return "XtreamProfileException(${reason.name})"
    }

    companion object {
        private fun messageFor(
            reason: XtreamProfileFailureReason,
            missingFields: Set<String>,
        ): String {
            if (missingFields.isEmpty()) {
                return reason.name
            }
            // Sorting makes the message independent of set order, so {b, a} yields REASON:a,b.
            return reason.toString() + ":" + missingFields.sorted().joinToString(",")
        }
    }
}
