package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.security.SecretValue

/**
 * Fetches the playlist with the M3U limits and returns only its count of channels with a strict
 * https stream; nothing is staged.
 */
internal suspend fun M3uXmltvSourceAdapter.probePlaylist(
    target: SecretValue,
    headers: List<SecretRequestHeader>,
): HttpFetchResult<Int> = httpClient.get(
    target = target,
    secretHeaders = headers,
    contentKind = HttpContentKind.M3U,
    limits = M3uXmltvSourceAdapter.PLAYLIST_HTTP_LIMITS,
) { input, metadata ->
    readPlaylistChannels(input, metadata)
}
