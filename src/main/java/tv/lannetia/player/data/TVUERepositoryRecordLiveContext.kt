/*
 * Records where the user last was in live TV for the fixture source by first marking the channel
 * as selected and then saving a full last-live context for that channel.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.LastLiveContext

internal suspend fun TVUERepository.recordLiveContextIo(
    groupId: String?,
    channelId: String,
    guideAnchorUtc: Long,
) {
    val channel = ChannelId(TVUERepository.FIXTURE_SOURCE, channelId)
    userStateRepository.selectChannel(channel)
    // A null groupId stays null rather than becoming a group id; the focus key is the channel id
    // prefixed with "channel:", and the timestamp is whole epoch seconds, so 12_345 ms is stored
    // as 12.
    userStateRepository.saveLastLiveContext(
        LastLiveContext(
            sourceId = TVUERepository.FIXTURE_SOURCE,
            groupId = groupId?.let { ChannelGroupId(TVUERepository.FIXTURE_SOURCE, it) },
            channelId = channel,
            guideAnchorUtc = guideAnchorUtc,
            logicalFocusKey = "channel:$channelId",
            updatedAtUtc = System.currentTimeMillis() / 1_000,
        ),
    )
}
