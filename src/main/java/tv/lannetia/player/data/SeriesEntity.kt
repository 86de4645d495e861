/*
 * Holds one series with an integer id; artwork may be null.
 */
package tv.lannetia.player.data

data class SeriesEntity(
    val id: Int,
    val title: String,
    val category: String,
    val artworkUri: String?,
    val synopsis: String,
)
