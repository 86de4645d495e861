/*
 * Playback transports: plain HTTP, HTTPS, or a local fixture.
 */
package tv.lannetia.player.domain.playback

enum class PlaybackTransport {
    HTTP,
    HTTPS,
    LOCAL_FIXTURE,
}
