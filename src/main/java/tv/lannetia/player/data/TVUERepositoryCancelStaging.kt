package tv.lannetia.player.data

import tv.lannetia.player.domain.source.SourceGeneration

/**
 * Delegates to the source repository with the given generation.
 */
suspend fun TVUERepository.cancelStaging(generation: SourceGeneration) {
    sourceRepository.cancelStaging(generation)
}
