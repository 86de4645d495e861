/*
 * Describes one season as a data value; episodeCount may be null.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.SeasonId

public data class SeasonMetadataSummary(
    val id: SeasonId,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
)
