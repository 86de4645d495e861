/*
 * Cancels the staged data that a failed import left for its source generation, through the source
 * repository.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.source.SourceGeneration

internal suspend fun TVUERepository.cleanupFailedImport(generation: SourceGeneration) {
    sourceRepository.cancelStaging(generation)
}
