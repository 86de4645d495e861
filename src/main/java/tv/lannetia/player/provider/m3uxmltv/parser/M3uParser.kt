/*
 * Turns an extended M3U playlist byte stream into a cold Flow of events: a Channel for each
 * accepted entry, a Rejected diagnostic for each skipped or faulty line, and a final Complete
 * summary. parse opens a charset-checked reader, pulls bounded lines through
 * BoundedTextLineReader, and keeps at most one PendingMetadata from an #EXTINF line. #EXTVLCOPT
 * header lines attach to that metadata until the next non-comment line supplies the stream
 * locator. Locators, artwork and approved header values become SecretValue objects that must be
 * closed by whoever holds them last. Every emission goes through sendEvent, which checks both
 * cancellation sources and wraps consumer failures so the outer catch can tell them apart from
 * parse failures, which surface as SafeParseException codes.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import tv.lannetia.player.security.SecretValue

/**
 * Holds no fields: all state of one parse lives in locals of the flow block, so one instance can
 * serve several parses.
 */
class M3uParser {
    /**
     * Nothing is read until the flow is collected; the whole file is then parsed inside the
     * collector's coroutine, one line at a time.
     */
    fun parse(
        input: InputStream,
        charsetHint: Charset? = null,
        limits: ParserLimits = ParserLimits.M3U,
        cancellation: CancellationProbe = CancellationProbe.NONE,
    ): Flow<M3uParseEvent> = flow {
        // Metadata from the last #EXTINF line that is still waiting for its locator line; it owns
        // any header secrets collected so far.
        var pending: PendingMetadata? = null
        var acceptedCount = 0
        var rejectedCount = 0
        var lineOrdinal = 0L
        // Counts every locator line, including orphaned and rejected ones, so maxRecords caps the
        // work done and not just the channels accepted.
        var recordCount = 0

        try {
            // use closes the reader, and with it the wrapped input stream, however the loop exits;
            // openReader can already throw UNSUPPORTED_ENCODING here.
            openReader(input, charsetHint, limits).use { reader ->
                val lines = BoundedTextLineReader(reader, limits.maxLineChars)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    cancellation.throwIfCancelled()
                    // 1-based count of physical lines, blank and too-long ones included, used as
                    // the ordinal in every diagnostic.
                    lineOrdinal += 1
                    when (val line = lines.nextLine()) {
                        LineResult.End -> break
                        LineResult.TooLong -> {
                            // A too-long line breaks the pairing of #EXTINF and locator, so any
                            // waiting metadata is dropped with its secrets.
                            pending?.closeSecrets()
                            pending = null
                            rejectedCount += 1
                            sendEvent(cancellation, rejected(ParseDiagnosticCode.LINE_TOO_LONG, lineOrdinal))
                        }
                        is LineResult.Value -> {
                            val content = line.text.trim()
                            // Blank lines, even between #EXTINF and its locator, leave pending
                            // untouched.
                            if (content.isBlank()) continue
                            when {
                                content.startsWith(EXTINF, ignoreCase = true) -> {
                                    // Two #EXTINF lines in a row: the first never got a locator,
                                    // so it is reported as malformed before being replaced.
                                    if (pending != null) {
                                        pending?.closeSecrets()
                                        rejectedCount += 1
                                        sendEvent(
                                            cancellation,
                                            rejected(ParseDiagnosticCode.MALFORMED_M3U_METADATA, lineOrdinal),
                                        )
                                    }
                                    // parseExtInf returns null for an unparsable line; pending
                                    // then stays null, so a following locator is reported as an
                                    // orphan.
                                    pending = parseExtInf(content, limits)
                                    if (pending == null) {
                                        rejectedCount += 1
                                        sendEvent(
                                            cancellation,
                                            rejected(ParseDiagnosticCode.MALFORMED_M3U_METADATA, lineOrdinal),
                                        )
                                    }
                                }
                                content.startsWith(EXTVLCOPT, ignoreCase = true) -> {
                                    // Header options seen before any #EXTINF, or after the
                                    // metadata was dropped, are ignored without a diagnostic.
                                    val metadata = pending ?: continue
                                    when (val header = parseHeaderDirective(content, limits)) {
                                        is HeaderDirective.Accepted -> {
                                            // A repeated header replaces the earlier value, whose
                                            // SecretValue is closed here because nothing else
                                            // references it.
                                            metadata.headers.put(header.name, header.value)?.close()
                                        }
                                        is HeaderDirective.Rejected -> {
                                            rejectedCount += 1
                                            sendEvent(cancellation, rejected(header.code, lineOrdinal))
                                        }
                                        // Unrecognised option names are ignored silently rather
                                        // than counted as rejected.
                                        null -> Unit
                                    }
                                }
                                // Reached only for lines that start with #EXTINF but lack the
                                // colon, for example "#EXTINF -1,Name", which also discards
                                // waiting metadata.
                                content.startsWith("#EXTINF", ignoreCase = true) -> {
                                    pending?.closeSecrets()
                                    pending = null
                                    rejectedCount += 1
                                    sendEvent(cancellation, rejected(ParseDiagnosticCode.MALFORMED_M3U_METADATA, lineOrdinal))
                                }
                                // Any other directive or comment line, such as #EXTM3U, is skipped
                                // and does not disturb pending metadata.
                                content.startsWith("#") -> Unit
                                else -> {
                                    recordCount += 1
                                    // Unlike the rejections, exceeding the limit aborts the whole
                                    // parse rather than skipping the line.
                                    if (recordCount > limits.maxRecords) {
                                        throw SafeParseException(ParseDiagnosticCode.RECORD_LIMIT_EXCEEDED)
                                    }
                                    val metadata = pending
                                    pending = null
                                    // A locator with no preceding #EXTINF yields no channel.
                                    if (metadata == null) {
                                        rejectedCount += 1
                                        sendEvent(cancellation, rejected(ParseDiagnosticCode.ORPHAN_M3U_LOCATOR, lineOrdinal))
                                        continue
                                    }
                                    val stream = secretLocator(content, limits)
                                    if (stream == null) {
                                        metadata.closeSecrets()
                                        rejectedCount += 1
                                        sendEvent(cancellation, rejected(ParseDiagnosticCode.INVALID_LOCATOR, lineOrdinal))
                                        continue
                                    }
                                    // tvgName is already null when blank, so this is blank only if
                                    // tvgName is missing and the title after the comma is empty.
                                    val displayName = metadata.tvgName ?: metadata.title
                                    if (displayName.isBlank()) {
                                        metadata.closeSecrets()
                                        rejectedCount += 1
                                        sendEvent(
                                            cancellation,
                                            rejected(ParseDiagnosticCode.MISSING_CHANNEL_TITLE, lineOrdinal),
                                        )
                                        continue
                                    }
                                    // Bad artwork does not reject the channel: it is emitted
                                    // without artwork and a separate INVALID_ARTWORK_LOCATOR
                                    // diagnostic precedes it.
                                    val artwork = metadata.artwork?.let { secretLocator(it, limits) }
                                    val invalidArtwork = metadata.artwork != null && artwork == null
                                    // The record takes over the stream secret and the same header
                                    // SecretValue instances (toMap copies entries, not values), so
                                    // metadata.closeSecrets is not called on this path.
                                    val record = M3uChannelRecord(
                                        metadata.tvgId,
                                        metadata.tvgName,
                                        metadata.title.ifBlank { displayName },
                                        metadata.groupTitle,
                                        metadata.channelNumber,
                                        stream,
                                        artwork,
                                        metadata.headers.toMap(),
                                    )
                                    val channelEvent = M3uParseEvent.Channel(record)
                                    if (invalidArtwork) {
                                        rejectedCount += 1
                                        // The channel event has not been sent yet, so sendEvent
                                        // would not close this record; it is closed here before
                                        // the failure propagates.
                                        try {
                                            sendEvent(
                                                cancellation,
                                                rejected(ParseDiagnosticCode.INVALID_ARTWORK_LOCATOR, lineOrdinal),
                                            )
                                        } catch (failure: Throwable) {
                                            record.close()
                                            throw failure
                                        }
                                    }
                                    // acceptedCount rises only after the consumer took the event;
                                    // a channel with bad artwork is counted both as accepted and
                                    // as rejected.
                                    sendEvent(cancellation, channelEvent)
                                    acceptedCount += 1
                                }
                            }
                        }
                    }
                }
            }
            // A trailing #EXTINF with no locator; lineOrdinal was already incremented for the End
            // read, so it is one past the last line.
            if (pending != null) {
                pending?.closeSecrets()
                pending = null
                rejectedCount += 1
                sendEvent(cancellation, rejected(ParseDiagnosticCode.MALFORMED_M3U_METADATA, lineOrdinal))
            }
            sendEvent(cancellation, M3uParseEvent.Complete(ParseSummary(acceptedCount, rejectedCount)))
        } catch (error: EventDeliveryException) {
            // Restores the consumer's own exception instead of mapping it to IO_FAILURE below.
            throw error.original
        } catch (error: SafeParseException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (_: CharacterCodingException) {
            throw SafeParseException(ParseDiagnosticCode.UNSUPPORTED_ENCODING)
        } catch (_: Exception) {
            throw SafeParseException(ParseDiagnosticCode.IO_FAILURE)
        } finally {
            // Covers exits that skip the normal cleanup, such as RECORD_LIMIT_EXCEEDED;
            // closeSecrets clears the map, so a second call closes nothing twice.
            pending?.closeSecrets()
        }
    }

    /**
     * Checks coroutine and probe cancellation before each emit, and on any failure closes a
     * Channel's record, since the consumer cannot be relied on to own it.
     */
    private suspend fun FlowCollector<M3uParseEvent>.sendEvent(
        cancellation: CancellationProbe,
        event: M3uParseEvent,
    ) {
        try {
            currentCoroutineContext().ensureActive()
            cancellation.throwIfCancelled()
            emit(event)
        } catch (error: CancellationException) {
            // Cancellation is rethrown as is so that the flow machinery still recognises it.
            closeChannel(event)
            throw error
        } catch (error: Throwable) {
            // Wrapped so the consumer's failure is rethrown unchanged instead of being reported as a parse failure.
            closeChannel(event)
            throw EventDeliveryException(error)
        }
    }

    /**
     * Only Channel events own resources; Rejected and Complete carry plain data.
     */
    private fun closeChannel(event: M3uParseEvent) {
        if (event is M3uParseEvent.Channel) event.record.close()
    }

    private fun rejected(code: ParseDiagnosticCode, ordinal: Long): M3uParseEvent.Rejected =
        M3uParseEvent.Rejected(ParseDiagnostic(code, ordinal))

    private fun openReader(
        input: InputStream,
        charsetHint: Charset?,
        limits: ParserLimits,
    ): BufferedReader {
        // The pushback capacity of 3 matches the longest byte order mark checked below.
        val bounded = ByteLimitInputStream(input, limits.maxBytes)
        val pushback = PushbackInputStream(bounded, 3)
        val bom = ByteArray(3)
        // A single read may return fewer than 3 bytes, or -1 on an empty stream; the count guards
        // make such short reads fall through to no BOM.
        val count = pushback.read(bom)
        val detected = when {
            count >= 3 && bom[0] == 0xEF.toByte() && bom[1] == 0xBB.toByte() && bom[2] == 0xBF.toByte() ->
                Charsets.UTF_8 to 3
            count >= 2 && bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte() -> Charsets.UTF_16LE to 2
            count >= 2 && bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte() -> Charsets.UTF_16BE to 2
            else -> null
        }
        val consumed = detected?.second ?: 0
        // Bytes that were not part of a BOM go back to the stream; for FF FE 41 the consumed count
        // is 2 and one byte is unread.
        if (count > consumed) {
            pushback.unread(bom, consumed, count - consumed)
        }
        // A BOM beats the caller's hint, and UTF-8 is used when neither is present.
        val charset = detected?.first ?: charsetHint ?: Charsets.UTF_8
        // The check uses the lowercased canonical name, so Charsets.UTF_8 passes as "utf-8"; on
        // failure the stream is closed here because no reader exists yet to own it.
        if (charset.name().lowercase(Locale.ROOT) !in ALLOWED_CHARSETS) {
            pushback.close()
            throw SafeParseException(ParseDiagnosticCode.UNSUPPORTED_ENCODING)
        }
        // REPORT makes bad bytes throw CharacterCodingException instead of being silently
        // replaced.
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return BufferedReader(InputStreamReader(pushback, decoder), 8 * 1_024)
    }

    private fun parseExtInf(line: String, limits: ParserLimits): PendingMetadata? {
        // A line of just "#EXTINF:" gives an empty payload, which has no comma and so is rejected.
        val payload = line.substringAfter(':', missingDelimiterValue = "")
        // Commas inside quoted attribute values are not separators: for -1 tvg-id="a,b",News the
        // title is "News".
        val commaIndex = commaOutsideQuotes(payload)
        if (commaIndex < 0) return null
        val attributes = parseAttributes(payload.substring(0, commaIndex), limits) ?: return null
        // An empty title is allowed here; only overlong text or control characters reject the
        // whole line.
        val title = safeMetadata(payload.substring(commaIndex + 1), limits.maxFieldChars) ?: return null
        // Bad optional attributes do not reject the line; they are dropped to null.
        val tvgName = attributes["tvg-name"]?.let { cleanMetadata(it, limits) }
        val tvgId = attributes["tvg-id"]?.let { cleanMetadata(it, limits) }
        val group = attributes["group-title"]?.let { cleanMetadata(it, limits) }
        // The first of these attribute names with a usable value wins, each capped at 64
        // characters.
        val channelNumber = listOf("tvg-chno", "channel-number", "ch-number").firstNotNullOfOrNull { name ->
            attributes[name]?.let { value -> safeMetadata(value, 64)?.takeIf { it.isNotBlank() } }
        }
        // Artwork is only trimmed here; it is validated later by secretLocator when the locator
        // line arrives.
        val artwork = attributes["tvg-logo"]?.trim()?.takeIf { it.isNotBlank() }
        return PendingMetadata(tvgId, tvgName, title, group, channelNumber, artwork)
    }

    private fun cleanMetadata(value: String, limits: ParserLimits): String? =
        safeMetadata(value, limits.maxFieldChars)?.takeIf { it.isNotBlank() }

    /**
     * Tracks single or double quotes, closing only on the same quote character; an unclosed quote
     * hides every later comma and gives -1.
     */
    private fun commaOutsideQuotes(value: String): Int {
        var quote: Char? = null
        for (index in value.indices) {
            val character = value[index]
            when {
                quote == null && (character == '\'' || character == '"') -> quote = character
                quote != null && quote == character -> quote = null
                quote == null && character == ',' -> return index
            }
        }
        return -1
    }

    /**
     * Returns null, rejecting the #EXTINF line, on a dangling "=", an unterminated quoted value or
     * too many distinct names; names are lowercased and a repeated name keeps its last value.
     */
    private fun parseAttributes(value: String, limits: ParserLimits): Map<String, String>? {
        val attributes = linkedMapOf<String, String>()
        var index = 0
        while (index < value.length) {
            while (index < value.length && value[index].isWhitespace()) index += 1
            val nameStart = index
            while (index < value.length && value[index].isAttributeNameCharacter()) index += 1
            // A character that cannot start a name, such as a stray quote, is skipped one at a
            // time.
            if (nameStart == index) {
                index += 1
                continue
            }
            val name = value.substring(nameStart, index).lowercase(Locale.ROOT)
            var attributeValue = ""
            val afterName = index
            while (index < value.length && value[index].isWhitespace()) index += 1
            if (index < value.length && value[index] == '=') {
                index += 1
                while (index < value.length && value[index].isWhitespace()) index += 1
                // For a="x" b= the trailing "b=" has no value and rejects the whole attribute
                // section.
                if (index >= value.length) return null
                val delimiter = value[index].takeIf { it == '\'' || it == '"' }
                attributeValue = if (delimiter != null) {
                    index += 1
                    val start = index
                    while (index < value.length && value[index] != delimiter) index += 1
                    if (index == value.length) return null
                    value.substring(start, index).also { index += 1 }
                } else {
                    val start = index
                    while (index < value.length && !value[index].isWhitespace()) index += 1
                    value.substring(start, index)
                }
            } else {
                // Attributes without a value are skipped.
                index = afterName
                // For "-1 tvg-id=x" the leading "-1" is read as a name, has no "=", and is stepped
                // over here.
                while (index < value.length && !value[index].isWhitespace()) index += 1
                continue
            }
            // Overwriting an existing name is still allowed once the limit is reached; only a new
            // name exceeds it.
            if (attributes.size == limits.maxFieldsPerRecord && name !in attributes) return null
            attributes[name] = attributeValue
        }
        return attributes
    }

    /**
     * Returns Accepted for the three approved names, Rejected for credential-style names or bad
     * values, and null for any other name.
     */
    private fun parseHeaderDirective(line: String, limits: ParserLimits): HeaderDirective? {
        val payload = line.substringAfter(':', missingDelimiterValue = "")
        val separator = payload.indexOf('=')
        // Catches both a missing "=" (-1) and an empty name (0).
        if (separator <= 0) return HeaderDirective.Rejected(ParseDiagnosticCode.INVALID_REQUEST_HEADER)
        val name = payload.substring(0, separator).trim().lowercase(Locale.ROOT)
        val value = payload.substring(separator + 1).trim()
        // The name is checked before the value, so a forbidden header is reported as forbidden
        // even when its value is empty.
        val approved = when (name) {
            "http-user-agent" -> ApprovedRequestHeader.USER_AGENT
            "http-referrer", "http-referer" -> ApprovedRequestHeader.REFERER
            "http-origin" -> ApprovedRequestHeader.ORIGIN
            "authorization", "cookie", "http-cookie", "http-authorization" ->
                return HeaderDirective.Rejected(ParseDiagnosticCode.FORBIDDEN_REQUEST_HEADER)
            else -> return null
        }
        // The value is capped at 2,048 characters or maxFieldChars, whichever is lower.
        if (value.isBlank() || value.length > minOf(2_048, limits.maxFieldChars) || value.any { it.isISOControl() }) {
            return HeaderDirective.Rejected(ParseDiagnosticCode.INVALID_REQUEST_HEADER)
        }
        return HeaderDirective.Accepted(approved, SecretValue.fromUtf8(value))
    }

    private fun secretLocator(value: String, limits: ParserLimits): SecretValue? {
        val trimmed = value.trim()
        if (trimmed.isBlank() || trimmed.length > minOf(8_192, limits.maxTextChars) || trimmed.any { it.isISOControl() || it.isWhitespace() }) {
            return null
        }
        val schemeEnd = trimmed.indexOf(':')
        // isLetterOrDigit also accepts non-ASCII letters in the scheme.
        if (schemeEnd <= 0 || !trimmed.substring(0, schemeEnd).all { it.isSchemeCharacter() }) return null
        // A failure while building the secret is treated as an invalid locator rather than
        // aborting the parse.
        return runCatching { SecretValue.fromUtf8(trimmed) }.getOrNull()
    }

    /**
     * Returns the trimmed text, possibly empty; callers decide whether blank is acceptable.
     */
    private fun safeMetadata(value: String, maximumLength: Int): String? {
        val trimmed = value.trim()
        if (trimmed.length > maximumLength || trimmed.any { it.isISOControl() }) return null
        return trimmed
    }

    private fun Char.isAttributeNameCharacter(): Boolean =
        isLetterOrDigit() || this == '-' || this == '_' || this == ':'

    private fun Char.isSchemeCharacter(): Boolean =
        isLetterOrDigit() || this == '+' || this == '-' || this == '.'

    private sealed interface LineResult {
        data object End : LineResult
        data object TooLong : LineResult
        data class Value(val text: String) : LineResult
    }

    /**
     * Splits on '\n' only, reading through its own 4,096-character buffer so that an endless line
     * never has to be held in memory.
     */
    private class BoundedTextLineReader(
        private val reader: BufferedReader,
        private val maximumChars: Int,
    ) {
        private val buffer = CharArray(4_096)
        private var available = 0
        private var position = 0

        /**
         * Once maximumChars characters are held, the next non-newline character switches to
         * tooLong and the rest of the line is discarded up to its newline.
         */
        fun nextLine(): LineResult {
            val output = StringBuilder(minOf(256, maximumChars))
            var tooLong = false
            while (true) {
                val next = nextCharacter()
                if (next == -1) {
                    // A last line without a newline is still returned; text ending in a newline
                    // produces End on the following call.
                    return if (output.isEmpty() && !tooLong) LineResult.End
                    else if (tooLong) LineResult.TooLong
                    else LineResult.Value(output.trimCarriageReturn())
                }
                if (next == '\n'.code) {
                    return if (tooLong) LineResult.TooLong else LineResult.Value(output.trimCarriageReturn())
                }
                if (!tooLong) {
                    // '\r' counts toward the limit before it is trimmed: with a limit of 5,
                    // "abcde\r\n" reports TooLong.
                    if (output.length == maximumChars) {
                        tooLong = true
                        output.setLength(0)
                    } else {
                        output.append(next.toChar())
                    }
                }
            }
        }

        /**
         * Refills the buffer when it runs out; -1 from the reader marks end of input.
         */
        private fun nextCharacter(): Int {
            if (position >= available) {
                available = reader.read(buffer)
                position = 0
                if (available == -1) return -1
            }
            val value = buffer[position].code
            position += 1
            return value
        }

        /**
         * Removes one trailing '\r' so that CRLF files yield the same text as LF files.
         */
        private fun StringBuilder.trimCarriageReturn(): String {
            if (isNotEmpty() && get(length - 1) == '\r') setLength(length - 1)
            return toString()
        }
    }

    /**
     * Result of one #EXTVLCOPT line; an Accepted value is handed to pending metadata, which then
     * closes it.
     */
    private sealed interface HeaderDirective {
        data class Accepted(
            val name: ApprovedRequestHeader,
            val value: SecretValue,
        ) : HeaderDirective
        data class Rejected(val code: ParseDiagnosticCode) : HeaderDirective
    }

    /**
     * Parsed #EXTINF fields held until the locator line arrives; headers is mutable because option
     * lines are added after construction.
     */
    private data class PendingMetadata(
        val tvgId: String?,
        val tvgName: String?,
        val title: String,
        val groupTitle: String?,
        val channelNumber: String?,
        val artwork: String?,
        val headers: MutableMap<ApprovedRequestHeader, SecretValue> = linkedMapOf(),
    ) {
        /**
         * Clearing after closing means a later call, for example from parse's finally, closes
         * nothing twice.
         */
        fun closeSecrets() {
            headers.values.forEach(SecretValue::close)
            headers.clear()
        }
    }

    /**
     * Carries the consumer's exception past parse's own catch clauses; it is always unwrapped, so
     * no stack trace is captured.
     */
    private class EventDeliveryException(val original: Throwable) : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    private companion object {
        const val EXTINF = "#EXTINF:"
        const val EXTVLCOPT = "#EXTVLCOPT:"
        /**
         * Compared against lowercased canonical charset names, which is why the entries are
         * lowercase.
         */
        val ALLOWED_CHARSETS = setOf("utf-8", "utf-16le", "utf-16be", "windows-1252", "iso-8859-1")
    }
}
