/*
 * Describes one channel of a source at a given generation, with its group id and playback locator
 * reference. It also has optional artwork, channel number and container extension, and catch-up
 * details that default to unavailable with no day count.
 */
package tv.lannetia.player.data

data class ChannelEntity(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val name: String,
    val groupId: String,
    val playbackLocatorRef: String,
    val artworkUri: String?,
    val channelNumber: String?,
    val containerExtension: String? = null,
    val catchUpAvailable: Boolean = false,
    val catchUpDays: Int? = null,
)
