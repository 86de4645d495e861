/*
 * Immutable record pairing a source with one generation number, its state and creation time.
 */
package tv.lannetia.player.data

data class SourceGenerationEntity(
    val sourceId: String,
    val generation: Long,
    val state: String,
    val createdAtUtc: Long,
)
