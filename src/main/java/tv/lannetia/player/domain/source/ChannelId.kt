/*
 * Identifies a channel by its source and a requireStableKey-checked key.
 */
package tv.lannetia.player.domain.source

data class ChannelId(
    val sourceId: SourceId,
    val stableKey: String,
) {
    init {
        requireStableKey(stableKey, "channel")
    }
}
