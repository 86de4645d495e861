/*
 * Pairs a catalogue generation number with its creation timestamp, both held as Long values.
 */
package tv.lannetia.player.data

data class CatalogueGenerationRow(
    val generation: Long,
    val createdAtUtc: Long,
)
