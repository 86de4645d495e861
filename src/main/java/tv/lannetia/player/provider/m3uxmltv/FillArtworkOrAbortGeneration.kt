/*
 * Wraps one refresh request so that invoking it clears, from the adapter's locator vault, all
 * entries filed under that request's generation.
 */
package tv.lannetia.player.provider.m3uxmltv

import kotlinx.coroutines.CoroutineScope

import tv.lannetia.player.domain.source.SourceRefreshRequest

internal class FillArtworkOrAbortGeneration(private val adapter: M3uXmltvSourceAdapter, private val request: SourceRefreshRequest) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Drop every locator stored for this generation.
        adapter.locatorVault.deleteGeneration(request.generation)
    }
}
