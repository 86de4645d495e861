/*
 * Links a source's channel id to a favourite creation timestamp.
 */
package tv.lannetia.player.data

data class FavouriteEntity(
    val sourceId: String,
    val channelId: String,
    val createdAtUtc: Long,
)
