package tv.lannetia.player.playback

import tv.lannetia.player.data.TVUEDao
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.PlaybackFailureReason
import tv.lannetia.player.security.SecretLocatorVault
import tv.lannetia.player.security.SecretValue

/**
 * Resolves a live request to a locator and lends it to a block, never returning the locator
 * itself.
 */
class RoomPlaybackLocatorResolver(
    database: TVUEDatabase,
    private val locatorVault: SecretLocatorVault,
) : PlaybackLocatorResolver {
    private val dao: TVUEDao = database.dao()

    override suspend fun <T> use(request: LivePlaybackRequest, block: (SecretValue) -> T): T {
        // A null result, meaning no row for this source, generation, channel and locator, is a
        // non-recoverable LOCATOR_UNAVAILABLE failure.
        val locatorKind = dao.activeLiveLocatorKind(
            sourceId = request.channelId.sourceId.value,
            generation = request.generation.value,
            stableKey = request.channelId.stableKey,
            locatorRefId = request.locatorRef.value,
        ) ?: unavailable()
        // Fixture rows play a bundled asset and bypass the vault entirely.
        if (locatorKind == "FIXTURE_TEST_TONE") {
            return SecretValue.fromUtf8(FIXTURE_LIVE_ASSET).use(block)
        }
        // Real locators are read only inside the vault's scope, keyed by generation and locator
        // reference.
        return locatorVault.usePlayback(request.generation, request.locatorRef) { block(it) }
    }

    private fun unavailable(): Nothing {
        throw PlaybackPreparationException(
            PlaybackFailure(PlaybackFailureReason.LOCATOR_UNAVAILABLE, recoverable = false),
        )
    }

    private companion object {
        const val FIXTURE_LIVE_ASSET = "asset:///media/test-tone.wav"
    }
}
