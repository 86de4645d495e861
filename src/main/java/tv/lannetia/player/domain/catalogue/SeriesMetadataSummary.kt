/*
 * Immutable summary of one series in the catalogue; year, genre and rating may be null, but
 * synopsis is required.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.SeriesId

data class SeriesMetadataSummary(
    val id: SeriesId,
    val categoryId: MediaCategoryId,
    val name: String,
    val releaseYear: Int?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
    val artworkAvailable: Boolean,
)
