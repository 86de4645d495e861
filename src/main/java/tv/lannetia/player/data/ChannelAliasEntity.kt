/*
 * Maps an alias, identified by its kind and hash, to a channel id within one source and
 * generation.
 */
package tv.lannetia.player.data

data class ChannelAliasEntity(
    val sourceId: String,
    val generation: Long,
    val aliasKind: String,
    val aliasHash: String,
    val channelId: String,
)
