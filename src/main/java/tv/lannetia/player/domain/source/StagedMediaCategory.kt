/*
 * Holds one staged media category; init throws IllegalArgumentException with the given message
 * when a value fails its check.
 */
package tv.lannetia.player.domain.source

public data class StagedMediaCategory(
    val id: MediaCategoryId,
    val name: String,
    val parentStableKey: String? = null,
    val sortOrder: Int,
) {
    init {
        require(name.isSafeSharedMetadata(maxLength = 256)) { "Invalid media-category name" }
        require(parentStableKey == null || parentStableKey.isSafeSharedMetadata(maxLength = 256)) {
            "Invalid media-category parent"
        }
        // Zero is allowed and only negative orders fail, so -1 throws.
        require(sortOrder >= 0) { "Media-category order cannot be negative" }
    }
}
