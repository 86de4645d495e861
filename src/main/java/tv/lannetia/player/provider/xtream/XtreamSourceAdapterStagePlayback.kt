/*
 * Stores a series playback locator in the vault under the stage's generation, and returns a
 * reference in place of the secret.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.security.SecretValue

private suspend fun XtreamSourceAdapter.storeSeriesPlayback(
    locator: SecretValue,
    context: XtreamSourceAdapter.StageContext,
): PlaybackLocatorRef = locatorVault.storePlayback(context.generation, locator)
