/*
 * Immutable movie record in which artworkUri is the only field that may be null.
 */
package tv.lannetia.player.data

data class MovieEntity(
    val id: Int,
    val title: String,
    val category: String,
    val artworkUri: String?,
    val synopsis: String,
)
