/*
 * Artwork references can be built only through parse, which checks artworkRefPattern, or through
 * create, which parses a random token.
 */
package tv.lannetia.player.domain.source

import java.util.UUID

/** Reference to an artwork locator. */
@JvmInline
value class ArtworkLocatorRef private constructor(val value: String) {
    companion object {
        internal fun parse(value: String): ArtworkLocatorRef {
            require(artworkRefPattern.matches(value)) { "Invalid artwork locator reference" }
            return ArtworkLocatorRef(value)
        }

        internal fun create(): ArtworkLocatorRef {
            // Removing the dashes leaves 32 hex characters after the art_ prefix.
            val token = UUID.randomUUID().toString().replace("-", "")
            return parse("art_$token")
        }
    }
}
