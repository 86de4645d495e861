/*
 * Module-wide upper bound on the size of a catalogue batch.
 */
package tv.lannetia.player.domain.source

internal const val MAX_CATALOGUE_BATCH_SIZE: Int = 250
