/*
 * Identifies a channel group by its source and a requireStableKey-checked key.
 */
package tv.lannetia.player.domain.source

data class ChannelGroupId(
    val sourceId: SourceId,
    val stableKey: String,
) {
    init {
        requireStableKey(stableKey, "channel group")
    }
}
