/*
 * Parses a playlist stream using the response charset hint and the playlist parser limits, and
 * counts only those channel entries whose stream locator passes isStrictHttps. Events that are not
 * channels are skipped.
 */
package tv.lannetia.player.provider.m3uxmltv

import java.io.InputStream

import tv.lannetia.player.provider.http.SafeResponseMetadata
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter.Companion.PLAYLIST_PARSER_LIMITS
import tv.lannetia.player.provider.m3uxmltv.parser.M3uParseEvent
import tv.lannetia.player.provider.m3uxmltv.parser.M3uParser

internal suspend fun M3uXmltvSourceAdapter.readPlaylistChannels(
    input: InputStream,
    metadata: SafeResponseMetadata,
): Int {
    var accepted = 0
    M3uParser().parse(
        input = input,
        charsetHint = metadata.charset(),
        limits = PLAYLIST_PARSER_LIMITS,
    ).collect { event ->
        if (event is M3uParseEvent.Channel) {
            val channel = event.record
            // The use block closes every channel record, whether or not it is counted, and also
            // when the HTTPS check throws.
            channel.use {
                if (channel.streamLocator.isStrictHttps()) {
                    accepted += 1
                }
            }
        }
    }
    return accepted
}
