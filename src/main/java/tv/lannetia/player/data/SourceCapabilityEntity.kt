/*
 * Pairs one source id with one capability name; identical pairs compare equal.
 */
package tv.lannetia.player.data

data class SourceCapabilityEntity(
    val sourceId: String,
    val capability: String,
)
