package tv.lannetia.player.provider.xtream

/** Domain record for an Xtream Codes series (a series container, not a playable episode). */
data class XtreamSeriesRecord(
    val providerId: String,
    val categoryProviderId: String,
    val name: String,
    val artworkLocator: String?,
    val releaseYear: Int?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
)
