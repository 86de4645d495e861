/*
 * One episode's metadata within a source, series and season; duration, release year and rating may
 * be null.
 */
package tv.lannetia.player.data

data class EpisodeMetadataRow(
    val sourceId: String,
    val seriesId: String,
    val seasonId: String,
    val id: String,
    val episodeNumber: Int,
    val title: String,
    val durationSeconds: Long?,
    val releaseYear: Int?,
    val rating: String?,
    val synopsis: String,
)
