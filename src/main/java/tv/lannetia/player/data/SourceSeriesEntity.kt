/*
 * Immutable series record tagged with source and generation, carrying category, a details
 * reference and display metadata; synopsis is non-null.
 */
package tv.lannetia.player.data

data class SourceSeriesEntity(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val categoryKind: String,
    val categoryId: String,
    val name: String,
    val detailsLocatorRef: String,
    val artworkUri: String?,
    val releaseYear: Int?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
)
