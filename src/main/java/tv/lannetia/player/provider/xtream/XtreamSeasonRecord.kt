/*
 * Holds one season's number and name, plus an episode count that may be null.
 */
package tv.lannetia.player.provider.xtream

data class XtreamSeasonRecord(
    val providerId: String,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
)
