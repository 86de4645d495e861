/*
 * Stores a secret playback locator for an episode by handing it to the adapter's locator vault
 * under the captured source generation, and returns the vault's reference.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.security.SecretValue

internal class EpisodePlaybackLambda(
    private val adapter: XtreamSourceAdapter,
    private val generation: SourceGeneration,
) : suspend (SecretValue) -> PlaybackLocatorRef {
    override suspend fun invoke(locator: SecretValue): PlaybackLocatorRef =
        adapter.locatorVault.storePlayback(generation, locator)
}
