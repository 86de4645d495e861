/*
 * Holds a series record's category, metadata and details reference, and throws
 * IllegalArgumentException at construction unless every field passes the checks in init.
 */
package tv.lannetia.player.domain.source

data class StagedSeries(
    val id: SeriesId,
    val categoryId: MediaCategoryId,
    val name: String,
    val detailsLocatorRef: PlaybackLocatorRef,
    val artworkReference: String?,
    val releaseYear: Int?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
) {
    init {
        // The series and its category must come from one source, and the category must be of kind
        // SERIES.
        require(id.sourceId == categoryId.sourceId && categoryId.kind == MediaKind.SERIES)
        require(name.isSafeSharedMetadata(maxLength = 256))
        require(artworkReference == null || artworkReference.startsWith("art_"))
        require(releaseYear == null || releaseYear in 1888..2200)
        require(genre == null || genre.isSafeSharedMetadata(maxLength = 256))
        require(rating == null || rating.isSafeSharedMetadata(maxLength = 64))
        require(synopsis.isEmpty() || synopsis.isSafeSharedMetadata(maxLength = 4_096))
    }
}
