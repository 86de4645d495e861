/*
 * Holds one live channel as an immutable record. channelNumber, containerExtension and catchUpDays
 * may be null, and every other field must be set.
 */
package tv.lannetia.player.data

data class LiveChannelRow(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val groupId: String,
    val name: String,
    val channelNumber: String?,
    val playbackLocatorRef: String,
    val containerExtension: String?,
    val artworkAvailable: Boolean,
    val favourite: Boolean,
    val catchUpAvailable: Boolean,
    val catchUpDays: Int?,
)
