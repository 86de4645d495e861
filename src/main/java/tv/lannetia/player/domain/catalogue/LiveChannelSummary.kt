package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.LiveStreamFormat
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration

/**
 * Catalogue row for one live channel; channelNumber, containerHint and catchUpDays may be null.
 */
public data class LiveChannelSummary(
    val id: ChannelId,
    val generation: SourceGeneration,
    val groupId: ChannelGroupId,
    val name: String,
    val channelNumber: String?,
    val playbackLocatorRef: PlaybackLocatorRef,
    val formatHint: LiveStreamFormat,
    val containerHint: String?,
    val artworkAvailable: Boolean,
    val favourite: Boolean,
    val catchUpAvailable: Boolean,
    val catchUpDays: Int?,
) {
    /**
     * Builds a request from this summary's own fields.
     * Carrying generation with the locator ties the request to the source snapshot this summary
     * came from.
     */
    public fun playbackRequest(): LivePlaybackRequest = LivePlaybackRequest(
        id,
        generation,
        playbackLocatorRef,
        formatHint,
        containerHint,
    )
}
