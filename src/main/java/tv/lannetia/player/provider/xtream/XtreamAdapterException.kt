/*
 * Carries a failure reason as an exception. Its message and toString show only the reason's enum
 * name.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.RefreshState

internal class XtreamAdapterException(
    val safeReason: RefreshState.FailureReason,
) : Exception(safeReason.name) {
    override fun toString(): String = "XtreamAdapterException(${safeReason.name})"
}
