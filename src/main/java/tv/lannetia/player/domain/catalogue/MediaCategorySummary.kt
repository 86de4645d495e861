package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.MediaCategoryId

/**
 * One VOD or series category of a source; the kind travels in the id.
 */
data class MediaCategorySummary(
    val id: MediaCategoryId,
    val name: String,
)
