/*
 * Keys a media category by source and kind; construction fails on blank, overlong or
 * control-character keys.
 */
package tv.lannetia.player.domain.source

data class MediaCategoryId(
    val sourceId: SourceId,
    val kind: MediaKind,
    val stableKey: String
) {
    init {
        require(stableKey.isNotBlank() && stableKey.length <= MAX_STABLE_KEY_LENGTH && stableKey.all { !it.isISOControl() }) { "Invalid media-category stable key" }
    }
}
