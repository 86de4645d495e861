/*
 * Holds one programme entry for a channel, with its start and end stored as Long values.
 */
package tv.lannetia.player.provider.xtream

data class XtreamProgrammeRecord(
    val providerId: String,
    val channelProviderId: String,
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
)
