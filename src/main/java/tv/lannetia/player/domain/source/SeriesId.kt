/*
 * Identifies a series within a source by a stable key; `init` throws on blank, overlong or
 * control-character keys.
 */
package tv.lannetia.player.domain.source

data class SeriesId(
    val sourceId: SourceId,
    val stableKey: String,
) {
    init {
        require(stableKey.isNotBlank() && stableKey.length <= MAX_STABLE_KEY_LENGTH && stableKey.none { it.isISOControl() }) {
            "Invalid series stable key"
        }
    }
}
