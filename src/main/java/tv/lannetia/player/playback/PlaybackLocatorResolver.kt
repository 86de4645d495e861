/*
 * Declares a suspending resolver that hands a SecretValue for a live request to a caller-supplied
 * block and returns the block's result.
 */
package tv.lannetia.player.playback

import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.security.SecretValue

interface PlaybackLocatorResolver {
    @Throws(PlaybackPreparationException::class)
    suspend fun <T> use(
        request: LivePlaybackRequest,
        block: (SecretValue) -> T,
    ): T
}
