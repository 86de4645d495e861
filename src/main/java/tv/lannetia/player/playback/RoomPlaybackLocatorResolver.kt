/*
 * Lends a live stream locator to a caller's block for one playback request. The DAO must hold an
 * active locator kind for the request's source, generation, channel key and locator reference;
 * otherwise a non-transient LOCATOR_UNAVAILABLE failure is thrown. The fixture kind gets a bundled
 * test-tone asset, while every other kind is borrowed from the vault and passed through
 * useStreamLocator.
 */
package tv.lannetia.player.playback

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import tv.lannetia.player.data.TVUEDao
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.PlaybackFailureReason
import tv.lannetia.player.security.SecretLocatorVault
import tv.lannetia.player.security.SecretValue

class RoomPlaybackLocatorResolver(
    database: TVUEDatabase,
    private val locatorVault: SecretLocatorVault,
) : PlaybackLocatorResolver {
    private val dao: TVUEDao = database.dao()

    override suspend fun <T> use(request: LivePlaybackRequest, block: (SecretValue) -> T): T {
        val locatorKind = dao.activeLiveLocatorKind(
            sourceId = request.channelId.sourceId.value,
            generation = request.generation.value,
            channelId = request.channelId.stableKey,
            locatorRef = request.locatorRef.value,
        ) ?: unavailable()
        // Only this exact kind string skips the vault, so fixture channels need no stored secret.
        if (locatorKind == "FIXTURE_TEST_TONE") {
            return SecretValue.fromUtf8(FIXTURE_LIVE_ASSET).use(block)
        }
        return locatorVault.usePlayback(request.generation, request.locatorRef) { useStreamLocator(it, block) }
    }

    /**
     * Lends the stream locator in the stored form: Xtream stores the locator itself, the M3U adapter
     * an envelope of a version byte 1, the length-prefixed locator and its request headers, which
     * playback does not send. A locator never starts with byte 1, so the first byte tells them apart.
     */
    private fun <T> useStreamLocator(stored: SecretValue, block: (SecretValue) -> T): T =
        stored.useBytes { bytes ->
            if (bytes.isEmpty() || bytes[0] != ENVELOPE_VERSION) return@useBytes block(stored)
            val locator =
                runCatching {
                    // Starts one byte in to skip the version byte; readInt takes four big-endian
                    // bytes, so [1, 0,0,0,5, …] yields length 5 and only those five bytes are
                    // copied, leaving the headers unread.
                    DataInputStream(ByteArrayInputStream(bytes, 1, bytes.size - 1)).use { input ->
                        val length = input.readInt()
                        // A zero, negative or oversized length, like a short read in readFully,
                        // throws inside runCatching and ends as LOCATOR_UNAVAILABLE.
                        require(length in 1..MAX_LOCATOR_BYTES)
                        ByteArray(length).also(input::readFully)
                    }
                }.getOrElse { unavailable() }
            try {
                SecretValue.copyOf(locator).use(block)
            } finally {
                // Zeroes the temporary copy whether the block returns or throws.
                locator.fill(0)
            }
        }

    private fun unavailable(): Nothing {
        throw PlaybackPreparationException(
            PlaybackFailure(PlaybackFailureReason.LOCATOR_UNAVAILABLE, transient = false),
        )
    }

    private companion object {
        const val FIXTURE_LIVE_ASSET = "asset:///media/test-tone.wav"
        const val ENVELOPE_VERSION: Byte = 1
        const val MAX_LOCATOR_BYTES = 8192
    }
}
