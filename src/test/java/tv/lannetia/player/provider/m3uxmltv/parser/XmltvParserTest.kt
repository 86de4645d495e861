/*
 * Checks XmltvParser against a fixed GuideWindow. Channels and programmes inside the window arrive
 * as typed events. A programme whose times lack a zone offset is rejected, and one outside the
 * window is dropped with no diagnostic. A DOCTYPE makes the whole parse throw instead of producing
 * events.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Run in the sandbox: a parse failure crossing coroutines makes kotlinx.coroutines probe
// android.os.Build, which outside the sandbox breaks the Robolectric tests that follow.
@RunWith(RobolectricTestRunner::class)
class XmltvParserTest {
    // 2026-01-01T00:00Z .. 2026-01-02T00:00Z
    private val window = GuideWindow(1_767_225_600, 1_767_312_000)

    /**
     * Passing the same window to every parse makes time filtering and the summary counts
     * deterministic.
     */
    private fun parse(text: String): List<XmltvParseEvent> = runBlocking {
        XmltvParser().parse(text.byteInputStream(), window = window).toList()
    }

    @Test
    fun keepsChannelsAndProgrammesAndRejectsMalformedEntries() {
        // There are four candidates: one channel and three programmes. The first programme is
        // valid, the second has no +0000 offset, and the third lies a year before the window.
        val events = parse(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="harbour.news"><display-name lang="en">Harbour News</display-name>
                <icon src="https://art.example.test/harbour.png"/></channel>
              <programme channel="harbour.news" start="20260101080000 +0000" stop="20260101090000 +0000">
                <title lang="en">Morning Tide</title><episode-num system="onscreen">S1E2</episode-num></programme>
              <programme channel="harbour.news" start="20260101090000" stop="20260101100000">
                <title>No Zone</title></programme>
              <programme channel="harbour.news" start="20250101080000 +0000" stop="20250101090000 +0000">
                <title>Last Year</title></programme>
            </tv>
            """.trimIndent(),
        )
        val channel = events.filterIsInstance<XmltvParseEvent.Channel>().single().record
        assertEquals("harbour.news", channel.reference)
        assertEquals(listOf(LocalizedText("Harbour News", "en")), channel.displayNames)
        // The icon src comes back as a locator that is read through useUtf8, not as a plain
        // string.
        assertEquals("https://art.example.test/harbour.png", channel.iconLocator!!.useUtf8 { it })
        val programme = events.filterIsInstance<XmltvParseEvent.Programme>().single().record
        // Zone-qualified times become epoch seconds. The 08:00 +0000 start is 8 × 3 600 = 28 800 s
        // past the window start of 1_767_225_600, giving 1_767_254_400. The 09:00 stop adds 3 600
        // s, giving 1_767_258_000.
        assertEquals(1_767_254_400L to 1_767_258_000L, programme.startUtc to programme.endUtc)
        assertEquals("Morning Tide", programme.titles.single().value)
        // The episode-num's system attribute and its text are kept together as one
        // XmltvEpisodeNumber.
        assertEquals(listOf(XmltvEpisodeNumber("onscreen", "S1E2")), programme.episodeNumbers)
        assertEquals(
            ParseDiagnosticCode.MISSING_XMLTV_TIMEZONE,
            events.filterIsInstance<XmltvParseEvent.Rejected>().single().diagnostic.code,
        )
        // The programme of last year lies outside the window: ignored, not rejected.
        assertEquals(ParseSummary(2, 1, 1), (events.last() as XmltvParseEvent.Complete).summary)
    }

    @Test
    fun doctypeIsRefused() {
        // Refusal surfaces as a thrown SafeParseException rather than a Rejected event, so the
        // whole document fails.
        val failure = assertThrows(SafeParseException::class.java) {
            parse("<?xml version=\"1.0\"?><!DOCTYPE tv [<!ENTITY x \"y\">]><tv>&x;</tv>")
        }
        // The diagnostic code names the kind of construct refused; here it is an internal DTD with
        // an entity declaration.
        assertEquals(ParseDiagnosticCode.FORBIDDEN_XML_CONSTRUCT, failure.diagnosticCode)
    }
}
