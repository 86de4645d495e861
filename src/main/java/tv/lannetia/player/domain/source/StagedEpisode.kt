/*
 * Holds one staged episode and checks every field in init, so an instance exists only if it meets
 * these bounds; any failed check throws IllegalArgumentException with Kotlin's default message.
 */
package tv.lannetia.player.domain.source

public data class StagedEpisode(
    val id: EpisodeId,
    val episodeNumber: Int,
    val title: String,
    val playbackLocatorRef: PlaybackLocatorRef,
    val containerExtension: String?,
    val durationSeconds: Long?,
    val releaseYear: Int?,
    val rating: String?,
    val synopsis: String,
) {
    init {
        require(episodeNumber in 0..100_000)
        require(title.isSafeSharedMetadata(maxLength = 512))
        require(containerExtension == null || containerExtension.isSafeContainerLabel())
        require(durationSeconds == null || durationSeconds in 0..604_800)
        require(releaseYear == null || releaseYear in 1888..2200)
        require(rating == null || rating.isSafeSharedMetadata(maxLength = 64))
        // The isEmpty() short-circuit lets an empty synopsis through without the metadata check,
        // which title does not get.
        require(synopsis.isEmpty() || synopsis.isSafeSharedMetadata(maxLength = 4_096))
    }
}
