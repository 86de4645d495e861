/*
 * Holds one video item as immutable values, with data-class equality, copy and destructuring over
 * all fourteen properties, including a generation number kept alongside the source and item ids.
 */
package tv.lannetia.player.data

/**
 * Six fields may be null: artwork URI, container extension, year, duration, genre and rating; the
 * synopsis never is.
 */
data class VodItemEntity(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val categoryKind: String,
    val categoryId: String,
    val name: String,
    val playbackLocatorRef: String,
    val artworkUri: String?,
    val containerExtension: String?,
    val releaseYear: Int?,
    val durationSeconds: Long?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
)
