/*
 * Pairs a locator reference and its kind with a source and generation.
 */
package tv.lannetia.player.data

data class PlaybackLocatorEntity(
    val sourceId: String,
    val generation: Long,
    val locatorRef: String,
    val locatorKind: String,
)
