/*
 * Holds one live playback request and, on construction, throws IllegalArgumentException if the
 * channel and the generation come from different sources.
 */
package tv.lannetia.player.domain.playback

import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration

data class LivePlaybackRequest(
    val channelId: ChannelId,
    val generation: SourceGeneration,
    val locatorRef: PlaybackLocatorRef,
    val formatHint: LiveStreamFormat = LiveStreamFormat.AUTO,
    val containerHint: String? = null,
) {
    init {
        require(channelId.sourceId == generation.sourceId) {
            "Live request belongs to another source"
        }
        // A non-null hint must be 1 to 16 letters, digits, underscores or hyphens, so "ts" passes
        // and "" throws.
        require(containerHint == null || containerHint.matches(Regex("[A-Za-z0-9_-]{1,16}"))) {
            "Invalid Live container hint"
        }
    }
}
