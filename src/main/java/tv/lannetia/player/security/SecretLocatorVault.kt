package tv.lannetia.player.security

import tv.lannetia.player.domain.source.ArtworkLocatorRef
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId

/**
 * Keeps playback and artwork locators of a source generation encrypted at rest; the catalogue
 * stores only the returned references.
 */
public interface SecretLocatorVault {
    /**
     * The generation is taken so that deleteGeneration and deleteSource can find and remove this
     * locator later.
     */
    public suspend fun storePlayback(generation: SourceGeneration, locator: SecretValue): PlaybackLocatorRef

    public suspend fun storeArtwork(generation: SourceGeneration, locator: SecretValue): ArtworkLocatorRef

    /**
     * Lends the locator to block and closes it afterwards, so block must not keep it.
     */
    public suspend fun <T> usePlayback(
        generation: SourceGeneration,
        reference: PlaybackLocatorRef,
        block: suspend (SecretValue) -> T,
    ): T

    /**
     * The same lending rule as usePlayback: block must not keep the SecretValue.
     */
    public suspend fun <T> useArtwork(
        generation: SourceGeneration,
        reference: ArtworkLocatorRef,
        block: suspend (SecretValue) -> T,
    ): T

    /**
     * Removes every playback and artwork locator of the generation.
     */
    public suspend fun deleteGeneration(generation: SourceGeneration)

    /**
     * Removes every locator of every generation of the source.
     */
    public suspend fun deleteSource(sourceId: SourceId)
}
