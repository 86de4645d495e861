/*
 * Snapshot of progress at one stage, with counters defaulting to zero.
 */
package tv.lannetia.player.domain.source

public data class SourceProgress(
    val stage: SourceProgressStage,
    val acceptedRecords: Long = 0,
    val rejectedRecords: Long = 0,
    val coarseBytes: Long = 0,
) {
    init {
        // A negative counter throws IllegalArgumentException.
        require(acceptedRecords >= 0 && rejectedRecords >= 0 && coarseBytes >= 0)
    }
}
