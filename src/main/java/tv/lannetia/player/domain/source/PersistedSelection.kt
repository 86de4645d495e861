/*
 * Saved source, group, channel, guide anchor and focus key; every field is nullable.
 */
package tv.lannetia.player.domain.source

data class PersistedSelection(
    val selectedSourceId: SourceId?,
    val selectedGroupId: ChannelGroupId?,
    val selectedChannelId: ChannelId?,
    val guideAnchorUtc: Long?,
    val lastLogicalFocusKey: String?
)
