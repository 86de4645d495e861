/*
 * Names three content kinds for HTTP bodies: M3U playlists, XMLTV guides and JSON.
 */
package tv.lannetia.player.provider.http

enum class HttpContentKind {
    M3U,
    XMLTV,
    JSON,
}
