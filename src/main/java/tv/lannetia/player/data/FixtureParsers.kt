/*
 * Turns M3U playlist text into channels and XMLTV programme elements into programmes, each as a
 * lazy sequence that produces entries only as the caller iterates. Both loops stop early once the
 * cancelled callback returns true, checked per line or per top-level parser event. Incomplete or
 * malformed entries are skipped rather than ending the sequence, and neither function closes its
 * stream or parser.
 */
package tv.lannetia.player.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object FixtureParsers {
    /**
     * Captures lowercase hyphenated key="value" pairs that start the text or follow whitespace,
     * e.g. ` tvg-id="a1"` maps tvg-id to a1.
     */
    private val attributePattern = Regex("(?:^|\\s)([a-z-]+)=\"([^\"]*)\"")

    fun parseM3u(
        input: InputStream,
        cancelled: () -> Boolean = { false },
    ): Sequence<ParsedChannel> = sequence {
        val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
        // Holds the latest #EXTINF header awaiting its URI line; a newer header replaces one that
        // was never consumed.
        var pendingExtInf: String? = null
        while (true) {
            val raw = reader.readLine()
            if (raw == null || cancelled()) break
            val line = raw.trim()
            if (line.startsWith("#EXTINF:")) {
                pendingExtInf = line
                continue
            }
            val extInf = pendingExtInf
            // Blank and comment lines keep the pending header, while a URI line with no preceding
            // header is ignored.
            if (line.isBlank() || line.startsWith("#") || extInf == null) continue
            pendingExtInf = null

            val attributes = attributePattern.findAll(extInf).associate { it.groupValues[1] to it.groupValues[2] }
            // Without tvg-name, the text after the first comma is used, so `#EXTINF:-1
            // tvg-id="x",News` gives News.
            val displayName = attributes["tvg-name"].orEmpty().ifBlank { extInf.substringAfter(',', "").trim() }
            val providerStableId = attributes["tvg-id"].orEmpty()
            // The header was already cleared above, so a rejected entry discards it too.
            if (providerStableId.isBlank() || displayName.isBlank() || !line.startsWith("fixture://")) continue

            yield(ParsedChannel(
                id = providerStableId,
                name = displayName,
                group = attributes["group-title"].orEmpty().ifBlank { "Uncategorized" },
                streamUri = line,
                artworkUri = attributes["tvg-logo"]?.takeIf(String::isNotBlank),
            ))
        }
    }

    fun parseXmltv(
        parser: XmlPullParser,
        cancelled: () -> Boolean = { false },
    ): Sequence<ParsedProgramme> = sequence {
        val formatter = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT && !cancelled()) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                val channelId = parser.getAttributeValue(null, "channel").orEmpty()
                // Times become epoch seconds; a missing or unparseable attribute yields null,
                // which later drops the programme.
                val start = runCatching { formatter.parse(parser.getAttributeValue(null, "start"))?.time?.div(1000) }.getOrNull()
                val end = runCatching { formatter.parse(parser.getAttributeValue(null, "stop"))?.time?.div(1000) }.getOrNull()
                var title = ""
                var description = ""
                // Scans children up to the closing programme tag; nextText leaves the parser on
                // each child's end tag.
                while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "programme")) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "title") title = parser.nextText()
                    else if (parser.eventType == XmlPullParser.START_TAG && parser.name == "desc") description = parser.nextText()
                }
                if (channelId.isNotBlank() && start != null && end != null && end > start && title.isNotBlank()) {
                    yield(ParsedProgramme(channelId, start, end, title, description))
                }
            }
            eventType = parser.next()
        }
    }
}
