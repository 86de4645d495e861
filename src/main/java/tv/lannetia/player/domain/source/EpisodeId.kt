/*
 * An episode key is a season plus a non-blank key of bounded length with no control characters,
 * and its source is taken from the season.
 */
package tv.lannetia.player.domain.source

data class EpisodeId(
    val seasonId: SeasonId,
    val stableKey: String
) {
    init {
        require(stableKey.isNotBlank() && stableKey.length <= MAX_STABLE_KEY_LENGTH && stableKey.none(Char::isISOControl)) {
            "Invalid episode stable key"
        }
    }

    val sourceId: SourceId
        get() = seasonId.sourceId
}
