/*
 * Last live viewing position within a source, with the time it was updated.
 */
package tv.lannetia.player.domain.source

data class LastLiveContext(
    val sourceId: SourceId,
    val groupId: ChannelGroupId?,
    val channelId: ChannelId?,
    val guideAnchorUtc: Long?,
    val logicalFocusKey: String?,
    val updatedAtUtc: Long
)
