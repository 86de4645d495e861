/*
 * Names one channel group within a source and generation, with an integer sortOrder.
 */
package tv.lannetia.player.data

data class ChannelGroupEntity(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val name: String,
    val sortOrder: Int,
)
