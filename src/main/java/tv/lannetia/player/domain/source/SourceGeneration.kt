/*
 * Pairs a source with a strictly positive generation number.
 */
package tv.lannetia.player.domain.source

data class SourceGeneration(
    val sourceId: SourceId,
    val value: Long,
) {
    init { require(value > 0L) { "Source generations must be positive" } }
}
