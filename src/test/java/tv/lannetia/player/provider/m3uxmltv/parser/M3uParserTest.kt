/*
 * Checks that M3uParser, given a byte stream and collected into a list, emits a Channel event for
 * each #EXTINF line followed by a valid locator, a Rejected event with a diagnostic code for each
 * bad entry, and a Complete event last that carries the counts.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    /**
     * Blocks on the flow and gathers every event, so assertions can check order and read the final
     * Complete.
     */
    private fun parse(text: String): List<M3uParseEvent> = runBlocking {
        M3uParser().parse(text.byteInputStream()).toList()
    }

    @Test
    fun keepsChannelsAndRejectsMalformedEntries() {
        // The second #EXTINF is followed by a line that is not a locator, and the last URL has no
        // #EXTINF before it, so only the harbour entry becomes a channel.
        val events = parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="harbour" tvg-name="Harbour News" group-title="World News",Harbour News
            https://streams.example.test/live/harbour.m3u8
            #EXTINF:-1 tvg-id="orchard" group-title="Family",Orchard Tales
            not a locator
            http://streams.example.test/orphan.ts
            """.trimIndent(),
        )
        val channels = events.filterIsInstance<M3uParseEvent.Channel>().map { it.record }
        assertEquals(listOf("harbour"), channels.map { it.tvgId })
        assertEquals("Harbour News", channels.single().title)
        assertEquals("World News", channels.single().groupTitle)
        assertEquals("https://streams.example.test/live/harbour.m3u8", channels.single().streamLocator.useUtf8 { it })
        // Rejections arrive in input order: the bad locator first, then the orphan URL.
        assertEquals(
            listOf(ParseDiagnosticCode.INVALID_LOCATOR, ParseDiagnosticCode.ORPHAN_M3U_LOCATOR),
            events.filterIsInstance<M3uParseEvent.Rejected>().map { it.diagnostic.code },
        )
        // ParseSummary(1, 2) matches the one kept channel and the two rejections above.
        assertEquals(ParseSummary(1, 2), (events.last() as M3uParseEvent.Complete).summary)
    }

    @Test
    fun trailingMetadataWithoutLocatorIsMalformed() {
        // The input ends before any locator follows the metadata, so the entry is rejected as
        // MALFORMED_M3U_METADATA.
        val events = parse("#EXTM3U\n#EXTINF:-1,Lonely Entry\n")
        assertEquals(
            ParseDiagnosticCode.MALFORMED_M3U_METADATA,
            (events.single { it is M3uParseEvent.Rejected } as M3uParseEvent.Rejected).diagnostic.code,
        )
    }
}
