/*
 * Groups the playback and artwork locator references, each held as a set.
 */
package tv.lannetia.player.domain.source

data class GenerationSecureReferences(
    val playback: Set<PlaybackLocatorRef>,
    val artwork: Set<ArtworkLocatorRef>
)
