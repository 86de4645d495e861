/*
 * Flips a fixture-source channel's favourite flag by reading its current state, writing the
 * opposite, and returning the new state.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.source.ChannelId

internal suspend fun TVUERepository.toggleFavouriteIo(channelId: String): Boolean {
    val identifier = ChannelId(TVUERepository.FIXTURE_SOURCE, channelId)
    val enabled = !userStateRepository.isFavourite(identifier)
    userStateRepository.setFavourite(identifier, enabled)
    return enabled
}
