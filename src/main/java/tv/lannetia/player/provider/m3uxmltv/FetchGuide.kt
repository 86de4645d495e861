/*
 * Downloads an XMLTV guide through the adapter's HTTP client under the guide limits and streams
 * the body through a new XMLTV parser bounded by the current guide window. It counts programme
 * events, closes each channel record as soon as it arrives, and ignores rejected and completion
 * events. The programme count becomes the fetch result's value.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.provider.http.HttpContentKind
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.SecretRequestHeader
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter.Companion.GUIDE_HTTP_LIMITS
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvParseEvent
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvParser
import tv.lannetia.player.security.SecretValue

internal suspend fun M3uXmltvSourceAdapter.fetchGuide(
    target: SecretValue,
    headers: List<SecretRequestHeader>,
): HttpFetchResult<Long> = httpClient.get(
    target = target,
    secretHeaders = headers,
    contentKind = HttpContentKind.XMLTV,
    limits = GUIDE_HTTP_LIMITS,
) { input, _ ->
    var programmes = 0L
    // The window is computed again on every fetch, so each call parses against the current guide
    // window.
    XmltvParser().parse(
        input = input,
        window = guideWindow(),
    ).collect { event ->
        when (event) {
            is XmltvParseEvent.Programme -> programmes += 1
            is XmltvParseEvent.Channel -> event.record.close()
            is XmltvParseEvent.Rejected, is XmltvParseEvent.Complete -> Unit
        }
    }
    programmes
}
