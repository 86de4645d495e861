/*
 * Holds one VOD item's category, playback reference and metadata; init throws
 * IllegalArgumentException at the first failing check, with a message only for the name and
 * artwork checks.
 */
package tv.lannetia.player.domain.source

data class StagedVodItem(
    val id: VodItemId,
    val categoryId: MediaCategoryId,
    val name: String,
    val playbackLocatorRef: PlaybackLocatorRef,
    val artworkReference: String?,
    val containerExtension: String?,
    val releaseYear: Int?,
    val durationSeconds: Long?,
    val genre: String?,
    val rating: String?,
    val synopsis: String,
) {
    init {
        // The item and its category must share a source, and the category must be of kind VOD.
        require(id.sourceId == categoryId.sourceId && categoryId.kind == MediaKind.VOD)
        require(name.isSafeSharedMetadata(maxLength = 256)) { "Invalid VOD name" }
        require(artworkReference == null || artworkReference.startsWith("art_")) { "VOD artwork must be opaque" }
        require(containerExtension == null || containerExtension.isSafeContainerLabel())
        require(releaseYear == null || releaseYear in 1888..2200)
        // Duration may be zero and at most 604,800 seconds, which is seven days.
        require(durationSeconds == null || durationSeconds in 0L..604_800L)
        require(genre == null || genre.isSafeSharedMetadata(maxLength = 256))
        require(rating == null || rating.isSafeSharedMetadata(maxLength = 64))
        require(synopsis.isEmpty() || synopsis.isSafeSharedMetadata(maxLength = 4_096))
    }
}
