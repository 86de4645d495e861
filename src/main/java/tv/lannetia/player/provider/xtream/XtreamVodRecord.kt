/*
 * Holds one VOD entry. The provider IDs, name and synopsis are required, and every other field may
 * be null.
 */
package tv.lannetia.player.provider.xtream

data class XtreamVodRecord(
    val providerId: String,
    val categoryProviderId: String,
    val name: String,
    val artworkLocator: String?,
    val container: String?,
    val releaseYear: Int?,
    val durationSeconds: Long?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
)
