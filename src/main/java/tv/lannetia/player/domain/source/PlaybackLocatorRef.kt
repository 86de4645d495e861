/*
 * Wraps a playback locator reference string that can only be built through parse, which checks it
 * against locatorRefPattern. Both create and forFixture produce "plr_" followed by 32 hex
 * characters, either random or derived from a key.
 */
package tv.lannetia.player.domain.source

import java.util.UUID

@JvmInline
value class PlaybackLocatorRef private constructor(val value: String) {
    companion object {
        internal fun parse(value: String): PlaybackLocatorRef {
            require(locatorRefPattern.matches(value)) { "Invalid playback locator reference" }
            return PlaybackLocatorRef(value)
        }

        internal fun create(): PlaybackLocatorRef =
            parse("plr_" + UUID.randomUUID().toString().replace("-", ""))

        // Deterministic reference: hex of the key's UTF-8 bytes, padded or cut to 32 characters.
        internal fun forFixture(stableChannelKey: String): PlaybackLocatorRef {
            requireStableKey(stableChannelKey, "fixture channel")
            // For example, "ab" gives the bytes 0x61 and 0x62, so the hex is 6162 followed by 28
            // zeros.
            val hex = stableChannelKey.toByteArray(Charsets.UTF_8).joinToString("") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }.padEnd(32, '0').take(32)
            return parse("plr_$hex")
        }
    }
}
