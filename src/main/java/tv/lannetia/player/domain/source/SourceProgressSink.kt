/*
 * Suspending callback receiving progress snapshots; NONE ignores them all.
 */
package tv.lannetia.player.domain.source

public fun interface SourceProgressSink {
    public suspend fun emit(progress: SourceProgress)

    public companion object {
        public val NONE: SourceProgressSink = SourceProgressSink {}
    }
}
