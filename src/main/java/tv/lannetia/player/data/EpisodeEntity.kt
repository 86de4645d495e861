/*
 * Describes an episode by integer ids, season and episode numbers, title and media URI.
 */
package tv.lannetia.player.data

data class EpisodeEntity(
    val id: Int,
    val seriesId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val mediaUri: String,
)
