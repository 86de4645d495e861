/*
 * Holds one live entry with its provider id, category link, display fields and catch-up settings.
 */
package tv.lannetia.player.provider.xtream

data class XtreamLiveRecord(
    val providerId: String,
    val categoryProviderId: String,
    val name: String,
    val artworkLocator: String?,
    val channelNumber: String?,
    val container: String?,
    val catchUpAvailable: Boolean,
    val catchUpDays: Int?,
)
