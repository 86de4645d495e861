/*
 * Models a source refresh as a closed set of states, so a `when` over RefreshState must cover
 * Idle, Staging, Ready, Active and Failed.
 */
package tv.lannetia.player.domain.source

sealed interface RefreshState {
    data object Idle : RefreshState

    data class Staging(val generation: SourceGeneration) : RefreshState

    data class Ready(val generation: SourceGeneration) : RefreshState

    data class Active(val generation: SourceGeneration) : RefreshState

    /**
     * A failure may carry no generation, and its reason is one of the fixed FailureReason values.
     */
    data class Failed(
        val sourceId: SourceId,
        val generation: SourceGeneration?,
        val safeReason: FailureReason,
    ) : RefreshState

    enum class FailureReason {
        CANCELLED,
        INVALID_DATA,
        INSECURE_TRANSPORT,
        NETWORK,
        TIMEOUT,
        RESPONSE_TOO_LARGE,
        CREDENTIAL_UNAVAILABLE,
        STORAGE,
        UNKNOWN,
    }
}
