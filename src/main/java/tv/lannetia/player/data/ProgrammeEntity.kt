/*
 * Holds one programme tagged with its source, generation and id.
 */
package tv.lannetia.player.data

/**
 * Title and description are non-null, while category, episode number, rating and language may be
 * null.
 */
data class ProgrammeEntity(
    val sourceId: String,
    val generation: Long,
    val id: String,
    val channelId: String,
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
    val category: String?,
    val episodeNumber: String?,
    val rating: String?,
    val language: String?,
)
