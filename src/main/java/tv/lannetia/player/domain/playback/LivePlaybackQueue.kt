/*
 * A non-empty list of live playback requests in which each channel appears once.
 */
package tv.lannetia.player.domain.playback

data class LivePlaybackQueue(
    val channels: List<LivePlaybackRequest>,
) {
    init {
        require(channels.isNotEmpty()) { "A Live playback queue cannot be empty" }
        // Duplicates shrink the distinct count, e.g. channels A, B, A give 2 versus 3, so
        // construction throws.
        require(channels.map { it.channelId }.distinct().size == channels.size) {
            "A Live playback queue cannot contain duplicate channels"
        }
    }
}
