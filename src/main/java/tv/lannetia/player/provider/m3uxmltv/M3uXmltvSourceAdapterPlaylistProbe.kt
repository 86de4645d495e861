package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.security.SecretValue

/**
 * Fetches the playlist with the M3U limits and returns only its item count; the parse is a dry run
 * with a no-op progress sink and no guide planning.
 */
internal suspend fun M3uXmltvSourceAdapter.probePlaylist(
    target: SecretValue,
    headers: List<SecretRequestHeader>,
): HttpFetchResult<Int> = httpClient.get(
    target = target,
    requestHeaders = headers,
    kind = HttpContentKind.M3U,
    limits = M3uXmltvSourceAdapter.PLAYLIST_HTTP_LIMITS,
) { response, _ ->
    val probe = response.performPlaylistParse(
        sink = SourceProgressSink {},
        guideUrlPlan = null,
        fixedXmltvProtection = null,
        activelyParse = false,
    )
    probe.itemCount
}
