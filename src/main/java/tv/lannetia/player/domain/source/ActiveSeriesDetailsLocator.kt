package tv.lannetia.player.domain.source

/**
 * Series details locator bound to a reference within one source generation.
 */
data class ActiveSeriesDetailsLocator(
    val generation: SourceGeneration,
    val reference: PlaybackLocatorRef,
)
