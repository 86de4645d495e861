/*
 * Holds one episode of a series season, scoped to a source and generation; extension, duration,
 * year and rating may be null.
 */
package tv.lannetia.player.data

data class SourceEpisodeEntity(
    val sourceId: String,
    val generation: Long,
    val seriesId: String,
    val seasonId: String,
    val id: String,
    val episodeNumber: Int,
    val title: String,
    val playbackLocatorRef: String,
    val containerExtension: String?,
    val durationSeconds: Long?,
    val releaseYear: Int?,
    val rating: String?,
    val synopsis: String,
)
