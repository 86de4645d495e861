/*
 * Pairs a channel id and group id for an M3U entry with their M3uIdentityBasis.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId

data class DerivedM3uIdentity(
    val channelId: ChannelId,
    val groupId: ChannelGroupId,
    val basis: M3uIdentityBasis,
)
