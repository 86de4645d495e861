/*
 * Holds one guide programme; init checks the time span and checks the text fields with
 * isSafeMetadata rather than the shared check the other staged types use, and throws
 * IllegalArgumentException on failure.
 */
package tv.lannetia.player.domain.source

/** Immutable guide programme. */
public data class StagedProgramme(
    val id: ProgrammeId,
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
    val category: String? = null,
    val episodeNumber: String? = null,
    val rating: String? = null,
    val language: String? = null,
) {
    init {
        // The comparison is strict, so a programme that starts and ends at 1000 is rejected and a
        // zero-length entry cannot be built.
        require(endUtc > startUtc) { "Programme end must follow start" }
        require(title.isSafeMetadata(maxLength = 512)) { "Invalid programme title" }
        // An empty description skips the check, which title does not get.
        require(description.isEmpty() || description.isSafeMetadata(maxLength = 4_096)) {
            "Invalid programme description"
        }
        require(category == null || category.isSafeMetadata(maxLength = 256)) { "Invalid programme category" }
        require(episodeNumber == null || episodeNumber.isSafeMetadata(maxLength = 128)) {
            "Invalid episode number"
        }
        require(rating == null || rating.isSafeMetadata(maxLength = 64)) { "Invalid programme rating" }
        require(language == null || language.isSafeMetadata(maxLength = 35)) { "Invalid programme language" }
    }
}
