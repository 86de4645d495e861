/*
 * Immutable season record tagged with source, generation and parent series; episodeCount may be
 * null.
 */
package tv.lannetia.player.data

data class SourceSeasonEntity(
    val sourceId: String,
    val generation: Long,
    val seriesId: String,
    val id: String,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int?,
)
