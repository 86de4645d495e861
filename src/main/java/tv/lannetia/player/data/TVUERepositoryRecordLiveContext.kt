package tv.lannetia.player.data

import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.LastLiveContext

suspend fun TVUERepository.recordLiveContext(
    channelId: String,
    groupId: String?,
    guideAnchorUtc: Long,
) {
    // Always scoped to the fixture source, whatever source is selected.
    val channel = ChannelId(TVUERepository.FIXTURE_SOURCE, channelId)
    userStateRepository.selectChannel(channel)
    userStateRepository.saveLastLiveContext(
        LastLiveContext(
            sourceId = TVUERepository.FIXTURE_SOURCE,
            selectedGroupId = groupId?.let { ChannelGroupId(TVUERepository.FIXTURE_SOURCE, it) },
            selectedChannelId = channel,
            guideAnchorUtc = guideAnchorUtc,
            logicalFocusKey = "channel:$channelId",
            updatedAtUtc = System.currentTimeMillis() / 1_000,
        ),
    )
}
