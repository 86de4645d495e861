/*
 * Immutable record of one series' metadata, keyed by source id and series id.
 */
package tv.lannetia.player.data

data class SeriesMetadataRow(
    val sourceId: String,
    val id: String,
    val categoryId: String,
    val name: String,
    val releaseYear: Int?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
    val artworkAvailable: Boolean,
)
