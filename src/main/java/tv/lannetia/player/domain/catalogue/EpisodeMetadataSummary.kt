/*
 * One episode's listing data: duration, release year and rating may be absent, but title and
 * synopsis may not.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.EpisodeId

data class EpisodeMetadataSummary(
    val id: EpisodeId,
    val episodeNumber: Int,
    val title: String,
    val durationSeconds: Long?,
    val releaseYear: Int?,
    val rating: String?,
    val synopsis: String,
)
