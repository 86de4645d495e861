/*
 * Immutable catalogue summary keyed by VodItemId, with nullable year, duration in seconds, genre
 * and rating, and a required synopsis.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.VodItemId

data class VodMetadataSummary(
    val id: VodItemId,
    val categoryId: MediaCategoryId,
    val name: String,
    val releaseYear: Int?,
    val durationSeconds: Long?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
    val artworkAvailable: Boolean,
)
