/*
 * Pairs a staged channel's ChannelId with one ChannelAlias, without validation.
 */
package tv.lannetia.player.domain.source

data class StagedChannelAlias(
    val channelId: ChannelId,
    val alias: ChannelAlias,
)
