/*
 * Tracks the generations of one source. Each transition returns an updated copy. A refresh calls
 * beginStaging, then markReady, then activate, while cancel drops the staged generation instead.
 * markReady, activate and cancel reject a generation from another source, or one that is not the
 * open staging generation.
 */
package tv.lannetia.player.domain.source

data class GenerationPointers(
    val sourceId: SourceId,
    val activeGeneration: Long?,
    val stagingGeneration: Long?,
    val nextGeneration: Long,
    val refreshState: RefreshState
) {
    init {
        require(activeGeneration == null || activeGeneration > 0)
        require(stagingGeneration == null || stagingGeneration > 0)
        require(nextGeneration > 0)
    }

    /**
     * The new generation takes its number from nextGeneration, which then moves up by one. With
     * nextGeneration 4, staging becomes 4 and nextGeneration becomes 5, and cancel leaves the
     * counter alone, so a cancelled number is not handed out again.
     */
    fun beginStaging(): Pair<SourceGeneration, GenerationPointers> {
        check(stagingGeneration == null) { "A staging generation is already open" }
        val generation = SourceGeneration(sourceId, nextGeneration)
        return generation to copy(
            stagingGeneration = generation.value,
            nextGeneration = generation.value + 1,
            refreshState = RefreshState.Staging(generation)
        )
    }

    fun markReady(generation: SourceGeneration): GenerationPointers {
        requireOwnStaging(generation)
        return copy(refreshState = RefreshState.Ready(generation))
    }

    fun activate(generation: SourceGeneration): GenerationPointers {
        requireOwnStaging(generation)
        // Being staged is not enough: markReady must already have run for this same generation.
        check(refreshState == RefreshState.Ready(generation)) {
            "Only a ready generation can be activated"
        }
        return copy(
            activeGeneration = generation.value,
            stagingGeneration = null,
            refreshState = RefreshState.Active(generation)
        )
    }

    fun cancel(generation: SourceGeneration): GenerationPointers {
        requireOwnStaging(generation)
        // Falls back to the current active generation, or to Idle if none was ever activated. For
        // example, with active 3, cancelling staging 4 gives Active(3).
        val activeState = activeGeneration
            ?.let { RefreshState.Active(SourceGeneration(sourceId, it)) }
            ?: RefreshState.Idle
        return copy(
            stagingGeneration = null,
            refreshState = activeState
        )
    }

    private fun requireOwnStaging(generation: SourceGeneration) {
        require(generation.sourceId == sourceId) { "Generation belongs to another source" }
        check(stagingGeneration == generation.value) {
            "Generation is not the current staging generation"
        }
    }
}
