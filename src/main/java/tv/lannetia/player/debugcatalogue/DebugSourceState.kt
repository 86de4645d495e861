/*
 * Models the debug source's connection states; loading carries a stage and failure carries a
 * reason.
 */
package tv.lannetia.player.debugcatalogue

sealed interface DebugSourceState {
    data object NotConnected : DebugSourceState
    data class Loading(val safeStage: String) : DebugSourceState
    data object Ready : DebugSourceState
    data object Offline : DebugSourceState
    data class Failed(val safeReason: String) : DebugSourceState
}
