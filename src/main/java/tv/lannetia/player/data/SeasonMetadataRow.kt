/*
 * Describes one season of a series within a source; its episode count may be null.
 */
package tv.lannetia.player.data

data class SeasonMetadataRow(
    val sourceId: String,
    val seriesId: String,
    val id: String,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
)
