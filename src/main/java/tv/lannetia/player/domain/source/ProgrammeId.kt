/*
 * Programme key scoped to a channel; its source always comes from that channel.
 */
package tv.lannetia.player.domain.source

data class ProgrammeId(
    val channelId: ChannelId,
    val stableKey: String
) {
    init { requireStableKey(stableKey, "programme") }
    val sourceId: SourceId get() = channelId.sourceId
}
