/*
 * Identifies a season within a series by a stable key that must be non-blank, at most
 * MAX_STABLE_KEY_LENGTH long and free of control characters.
 */
package tv.lannetia.player.domain.source

data class SeasonId(
    val seriesId: SeriesId,
    val stableKey: String,
) {
    init {
        require(stableKey.isNotBlank() && stableKey.length <= MAX_STABLE_KEY_LENGTH && stableKey.none { it.isISOControl() }) {
            "Invalid season stable key"
        }
    }

    /**
     * Read through the series, so a season always reports its series' source.
     */
    val sourceId: SourceId
        get() = seriesId.sourceId
}
