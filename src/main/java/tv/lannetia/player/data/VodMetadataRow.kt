/*
 * Holds a smaller video item record with no generation, playback reference or extension, and
 * reduces artwork to a single boolean flag.
 */
package tv.lannetia.player.data

data class VodMetadataRow(
    val sourceId: String,
    val id: String,
    val categoryId: String,
    val name: String,
    val releaseYear: Int?,
    val durationSeconds: Long?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
    val artworkAvailable: Boolean,
)
