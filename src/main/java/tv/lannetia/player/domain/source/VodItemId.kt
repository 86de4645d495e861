/*
 * Identifies a VOD item within a source; its key must be non-blank, bounded in length and free of
 * control characters.
 */
package tv.lannetia.player.domain.source

data class VodItemId(
    val sourceId: SourceId,
    val stableKey: String,
) {
    init {
        require(
            stableKey.isNotBlank() &&
                stableKey.length <= MAX_STABLE_KEY_LENGTH &&
                stableKey.none { Character.isISOControl(it) },
        ) { "Invalid VOD stable key" }
    }
}
