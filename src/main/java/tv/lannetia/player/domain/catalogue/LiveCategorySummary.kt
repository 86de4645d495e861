package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.ChannelGroupId

/**
 * One live category (channel group) of a source, with its display name already checked.
 */
data class LiveCategorySummary(
    val id: ChannelGroupId,
    val name: String,
)
