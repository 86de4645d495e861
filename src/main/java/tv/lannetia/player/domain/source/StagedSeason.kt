/*
 * Holds one staged season; init throws IllegalArgumentException with no custom message when any
 * field fails its check.
 */
package tv.lannetia.player.domain.source

public data class StagedSeason(
    val id: SeasonId,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
) {
    init {
        require(seasonNumber in 0..10_000)
        require(name.isSafeSharedMetadata(maxLength = 256))
        require(episodeCount == null || episodeCount in 0..100_000)
    }
}
