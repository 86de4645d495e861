/*
 * Holds one source's current group, channel and guide-anchor selection plus a separate last-live
 * copy of each.
 */
package tv.lannetia.player.data

data class SourceLiveStateEntity(
    val sourceId: String,
    val selectedGroupId: String?,
    val selectedChannelId: String?,
    val guideAnchorUtc: Long?,
    val lastLiveGroupId: String?,
    val lastLiveChannelId: String?,
    val lastLiveGuideAnchorUtc: Long?,
    val lastViewedAtUtc: Long?,
    val lastLogicalFocusKey: String?,
)
