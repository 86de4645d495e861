package tv.lannetia.player.domain.source

/**
 * Series details locator bound to a reference within one source generation.
 */
data class ActiveSeriesDetailsLocator private constructor(
    val generation: SourceGeneration,
    val reference: PlaybackLocatorRef,
)
