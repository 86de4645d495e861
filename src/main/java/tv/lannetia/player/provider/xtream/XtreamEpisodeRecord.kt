/*
 * Holds one parsed episode entry: its provider and season ids, season and episode numbers, title,
 * synopsis, and optional media details.
 */
package tv.lannetia.player.provider.xtream

data class XtreamEpisodeRecord(
    val providerId: String,
    val seasonProviderId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val container: String?,
    val durationSeconds: Long?,
    val releaseYear: Int?,
    val rating: String?,
    val synopsis: String,
)
