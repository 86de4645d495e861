/*
 * Turns an XMLTV byte stream into a cold flow of parse events. A producer coroutine on the IO
 * dispatcher wraps the input in a byte cap and a raw-byte DOCTYPE/ENTITY scanner. It then drives a
 * hardened SAX reader whose handler builds channel and programme records and hands each event to
 * the collector through a rendezvous channel. The handler holds at most one open channel, one open
 * programme and one text capture; closing tags validate them and emit a record or a rejection.
 * Channel records carry an icon locator as a SecretValue, so the paths that drop a channel event
 * or an unfinished channel close it.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.io.FilterInputStream
import java.io.InputStream
import java.time.ZoneId
import java.util.concurrent.CancellationException
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.XMLReader
import org.xml.sax.helpers.DefaultHandler
import tv.lannetia.player.security.SecretValue

/**
 * Streams an XMLTV document through a SAX parser under byte, field, text, and record caps.
 * Accepted are `channel` ids, display-names, and icon `src` values plus `programme` titles,
 * descriptions, categories, episode numbers, languages, rating values, and `start`/`stop`
 * attributes. DOCTYPE and ENTITY declarations and external entities are rejected.
 */
public class XmltvParser {

    /**
     * Emits accepted records, recoverable rejections, and one final summary. [input] is closed when
     * collection completes, fails, or is cancelled. At most one internal record passes from the IO
     * producer to the collector before backpressure.
     */
    public fun parse(
        input: InputStream,
        defaultZone: ZoneId? = null,
        window: GuideWindow,
        limits: ParserLimits = ParserLimits.XMLTV,
        cancellation: CancellationProbe = CancellationProbe.NONE,
    ): Flow<XmltvParseEvent> = flow {
        // The scope makes the producer a child of this collection, so the flow cannot complete
        // while the launched producer is still running; the finally block below forces that end
        // with cancelAndJoin.
        coroutineScope {
            // Capacity 0 makes a rendezvous channel, so each send waits until the collector
            // receives. Elements dropped because the channel was cancelled have their icon locator
            // closed by the callback.
            val events = Channel<XmltvParseEvent>(0, onUndeliveredElement = { it.closeSecretRecord() })
            // SAX parsing blocks on stream reads, so it runs on the IO dispatcher while the flow's
            // own coroutine only drains the channel.
            val producer = launch(Dispatchers.IO) {
                // Captured so the plain, non-suspending callback below can check this coroutine's
                // cancellation from inside SAX callbacks.
                val producerContext = currentCoroutineContext()
                // Bridges the synchronous SAX handler to the suspending channel; the handler calls
                // it for every record and rejection, and the producer calls it once for the final
                // summary.
                val sendEvent: (XmltvParseEvent) -> Unit = { event ->
                    try {
                        producerContext.ensureActive()
                        // Either check throws before the send, and the exception unwinds out of
                        // the SAX callback and aborts reader.parse.
                        cancellation.throwIfCancelled()
                        // runBlocking holds this IO thread until the collector takes the event; if
                        // the channel has been cancelled, send throws and the catch below runs.
                        runBlocking { events.send(event) }
                    } catch (failure: Throwable) {
                        // An event that was not handed over still owns its icon locator, so it is
                        // closed before the failure propagates.
                        event.closeSecretRecord()
                        throw failure
                    }
                }
                try {
                    // The byte cap sits under the scanner and the parser, so every byte they read
                    // counts toward maxBytes; use closes the bounded stream when this block ends,
                    // normally or by exception.
                    ByteLimitInputStream(input, limits.maxBytes).use { bounded ->
                        val guarded = DoctypeRejectingInputStream(bounded)
                        // The handler's emit is sendEvent, so each record and rejection goes
                        // through the cancellation checks and the rendezvous send.
                        val handler = XmltvHandler(
                            defaultZone = defaultZone,
                            window = window,
                            limits = limits,
                            cancellation = cancellation,
                            emit = sendEvent,
                        )
                        // The handler is both content and error handler, so parser errors reach
                        // its error and fatalError overrides, which throw.
                        val reader = newSecureXmlReader().apply {
                            contentHandler = handler
                            errorHandler = handler
                            // Any entity resolution request throws ForbiddenEntityException, which
                            // toSafeParserFailure maps to FORBIDDEN_XML_CONSTRUCT, whatever entity
                            // features the parser accepted.
                            setEntityResolver { _, _ ->
                                throw ForbiddenEntityException()
                            }
                        }
                        try {
                            // SAX pulls bytes through the scanner and the byte cap, so a forbidden
                            // marker or an exceeded cap surfaces as an exception thrown out of
                            // parse.
                            reader.parse(InputSource(guarded))
                        } finally {
                            // Runs whether parse returns or throws, so a channel still open when
                            // parsing stops has its icon locator closed.
                            handler.closePendingSecrets()
                        }
                        // Sent only after parse returns normally, so a failed document yields no
                        // Complete event.
                        sendEvent(XmltvParseEvent.Complete(handler.summary()))
                    }
                    // A normal close lets the collector's loop end after it has received every
                    // event already sent.
                    events.close()
                } catch (cancelled: CancellationException) {
                    // Cancellation is passed on as channel cancellation rather than being turned
                    // into a diagnostic code.
                    events.cancel(cancelled)
                } catch (failure: Throwable) {
                    // Failures are reported only as stable diagnostic codes.
                    events.close(failure.toSafeParserFailure())
                }
            }
            // Iterating a channel closed with a cause rethrows that cause here, so producer
            // failures reach the downstream collector as the mapped exception.
            try {
                for (event in events) {
                    try {
                        // If the downstream collector throws, the event is closed before the
                        // failure propagates.
                        emit(event)
                    } catch (failure: Throwable) {
                        event.closeSecretRecord()
                        throw failure
                    }
                }
            } finally {
                // Cancelling the channel first makes a producer waiting in send fail, so it closes
                // that event and unwinds.
                events.cancel()
                // The input is closed here on every exit path; close failures are swallowed so the
                // join below still runs.
                runCatching { input.close() }
                // Waits for the producer to stop so no parsing work outlives the collection.
                producer.cancelAndJoin()
            }
        }
    }

    /**
     * Maps a producer failure to one safe to hand to the collector. Diagnostic exceptions and
     * cancellations pass unchanged. ForbiddenEntityException is a SAXException, so it must be
     * matched before the general SAXException case. A SAXException yields its embedded
     * SafeParseException or cancellation cause if present, otherwise MALFORMED_XML. Anything else,
     * such as a read error, becomes IO_FAILURE.
     */
    private fun Throwable.toSafeParserFailure(): Throwable = when (this) {
        is SafeParseException, is CancellationException -> this
        is ForbiddenEntityException -> SafeParseException(ParseDiagnosticCode.FORBIDDEN_XML_CONSTRUCT)
        is SAXException -> (exception as? SafeParseException)
            ?: (cause as? CancellationException)
            ?: SafeParseException(ParseDiagnosticCode.MALFORMED_XML)
        else -> SafeParseException(ParseDiagnosticCode.IO_FAILURE)
    }

    /**
     * Only channel events hold a secret; other event kinds are left as they are.
     */
    private fun XmltvParseEvent.closeSecretRecord() {
        (this as? XmltvParseEvent.Channel)?.record?.close()
    }

    /**
     * Each hardening feature is requested on both the factory and the reader it creates.
     * Unsupported features are skipped silently, so the raw-byte scanner and the throwing entity
     * resolver stay in force whichever features the platform parser accepts.
     */
    private fun newSecureXmlReader(): XMLReader {
        val factory = SAXParserFactory.newInstance().apply {
            // Namespace awareness fills localName, which elementName prefers, so prefixed element
            // names still match.
            isNamespaceAware = true
            isValidating = false
            // Some factories throw from this setter, so that failure is ignored.
            runCatching { isXIncludeAware = false }
            setFeatureIfSupported(FEATURE_SECURE_PROCESSING, true)
            setFeatureIfSupported(FEATURE_DISALLOW_DOCTYPE, true)
            setFeatureIfSupported(FEATURE_EXTERNAL_GENERAL_ENTITIES, false)
            setFeatureIfSupported(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false)
            setFeatureIfSupported(FEATURE_LOAD_EXTERNAL_DTD, false)
        }
        return factory.newSAXParser().xmlReader.apply {
            setReaderFeatureIfSupported(FEATURE_SECURE_PROCESSING, true)
            setReaderFeatureIfSupported(FEATURE_DISALLOW_DOCTYPE, true)
            setReaderFeatureIfSupported(FEATURE_EXTERNAL_GENERAL_ENTITIES, false)
            setReaderFeatureIfSupported(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false)
            setReaderFeatureIfSupported(FEATURE_LOAD_EXTERNAL_DTD, false)
        }
    }

    /**
     * runCatching swallows the exception a factory throws for a feature name it does not
     * recognise.
     */
    private fun SAXParserFactory.setFeatureIfSupported(name: String, enabled: Boolean) {
        runCatching { setFeature(name, enabled) }
    }

    /**
     * Same as the factory variant, applied to the reader itself.
     */
    private fun XMLReader.setReaderFeatureIfSupported(name: String, enabled: Boolean) {
        runCatching { setFeature(name, enabled) }
    }

    private companion object {
        const val FEATURE_SECURE_PROCESSING = "http://javax.xml.XMLConstants/feature/secure-processing"
        const val FEATURE_DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl"
        const val FEATURE_LOAD_EXTERNAL_DTD =
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        const val FEATURE_EXTERNAL_GENERAL_ENTITIES =
            "http://xml.org/sax/features/external-general-entities"
        const val FEATURE_EXTERNAL_PARAMETER_ENTITIES =
            "http://xml.org/sax/features/external-parameter-entities"
    }

    // Rejects DOCTYPE and ENTITY declarations in the raw bytes before the SAX parser sees them,
    // keeping only the last 16 lower-cased ASCII characters.
    private class DoctypeRejectingInputStream(source: InputStream) : FilterInputStream(source) {
        /**
         * Sliding window of recent ASCII bytes; 16 characters is enough to hold the longer marker,
         * the 9-character "<!doctype".
         */
        private val recentAscii = StringBuilder()

        override fun read(): Int = super.read().also { value ->
            if (value != -1) inspect(value)
        }

        /**
         * Bytes are inspected after they land in the buffer but before this returns, so a marker
         * throws before the parser sees that buffer.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = super.read(buffer, offset, length)
            if (count > 0) {
                // Masking with 0xff turns negative signed bytes into 128..255, so they count as
                // non-ASCII.
                for (index in offset until offset + count) inspect(buffer[index].toInt() and 0xff)
            }
            return count
        }

        private fun inspect(byte: Int) {
            // NUL bytes are skipped so markers in UTF-16 input are still detected.
            if (byte == 0) return
            // The marker must appear as consecutive ASCII bytes, with NULs skipped, for it to
            // match.
            if (byte !in 1..127) {
                recentAscii.clear()
                return
            }
            // Lower-casing lets "<!DocType" or "<!ENTITY" match too.
            recentAscii.append(byte.toChar().lowercaseChar())
            if (recentAscii.length > 16) recentAscii.delete(0, recentAscii.length - 16)
            // The check is purely lexical and runs after every byte; for example, the bytes of
            // "<!ENTITY" leave "<!entity" at the window's end and throw, even inside a comment or
            // CDATA section.
            if (recentAscii.endsWith("<!doctype") || recentAscii.endsWith("<!entity")) {
                throw SafeParseException(ParseDiagnosticCode.FORBIDDEN_XML_CONSTRUCT)
            }
        }
    }

    /**
     * Subclasses SAXException so the entity resolver can throw it through the SAX API.
     */
    private class ForbiddenEntityException :
        SAXException("FORBIDDEN_XML_CONSTRUCT")

    /**
     * SAX handler that builds channel and programme records within [limits] and reports each
     * accepted record or rejection through [emit].
     */
    private class XmltvHandler(
        private val defaultZone: ZoneId?,
        private val window: GuideWindow,
        private val limits: ParserLimits,
        private val cancellation: CancellationProbe,
        private val emit: (XmltvParseEvent) -> Unit,
    ) : DefaultHandler() {
        /**
         * Counts records begun, including ones later rejected; rejection diagnostics carry it, and
         * beginRecord checks it against maxRecords.
         */
        private var ordinal = 0L
        private var accepted = 0
        /**
         * Valid programmes that fall outside the guide window.
         */
        private var ignored = 0
        /**
         * Invalid channels and programmes, including unfinished ones displaced by a new one.
         */
        private var rejected = 0

        /**
         * Only one channel and one programme can be open at a time; finishing either clears the
         * active capture.
         */
        private var currentChannel: MutableChannel? = null
        private var currentProgramme: MutableProgramme? = null
        /**
         * The single active text capture; capturable elements started while it is set are not
         * captured.
         */
        private var capture: TextCapture? = null

        /**
         * Element names are compared lower-cased and without a prefix, so "Channel" or
         * "tv:channel" also match.
         */
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            cancellation.throwIfCancelled()
            val name = elementName(localName, qName)

            // Child elements count only while their parent record is open; a "title" outside any
            // programme, for example, starts no capture.
            when (name) {
                "channel" -> {
                    // A channel opened inside an unfinished channel rejects the unfinished one.
                    if (currentChannel != null) {
                        // The unfinished channel is discarded here, not in finishChannel, so its
                        // icon locator is closed here.
                        currentChannel?.iconLocator?.close()
                        currentChannel = null
                        capture = null
                        reject(ParseDiagnosticCode.INVALID_XMLTV_CHANNEL)
                    }
                    // Counted before its attributes are checked, so the record limit is enforced
                    // even for records that will be rejected.
                    beginRecord()
                    // A missing, blank, too long or control-containing id becomes null, which
                    // finishChannel rejects.
                    currentChannel = MutableChannel(safeIdentifier(attributes?.getValue("id")))
                }
                "display-name" -> currentChannel?.let {
                    startCapture(CaptureKind.CHANNEL_NAME, attributes?.safeAttribute("lang", 32))
                }
                "icon" -> currentChannel?.let { channel ->
                    if (channel.iconLocator == null) {
                        // Only the first usable icon src is kept; an unusable one leaves the slot
                        // null, so a later icon can still fill it.
                        channel.iconLocator = secretLocator(attributes?.getValue("src"))
                    }
                }

                "programme" -> {
                    // A programme opened inside an unfinished programme rejects the unfinished one.
                    if (currentProgramme != null) {
                        currentProgramme = null
                        capture = null
                        reject(ParseDiagnosticCode.INVALID_XMLTV_PROGRAMME)
                    }
                    beginRecord()
                    // Start and stop stay raw strings until the programme closes, when they are
                    // parsed with defaultZone.
                    currentProgramme = MutableProgramme(
                        safeIdentifier(attributes?.getValue("channel")),
                        attributes?.getValue("start"),
                        attributes?.getValue("stop"),
                    )
                }
                "title" -> currentProgramme?.let { startCapture(CaptureKind.TITLE, attributes?.safeAttribute("lang", 32)) }
                "desc" -> currentProgramme?.let { startCapture(CaptureKind.DESCRIPTION, attributes?.safeAttribute("lang", 32)) }
                "category" -> currentProgramme?.let { startCapture(CaptureKind.CATEGORY, attributes?.safeAttribute("lang", 32)) }
                "language" -> currentProgramme?.let { startCapture(CaptureKind.LANGUAGE, attributes?.safeAttribute("lang", 32)) }
                "episode-num" -> currentProgramme?.let {
                    startCapture(CaptureKind.EPISODE_NUMBER, attributes?.safeAttribute("system", 64))
                }
                "rating" -> currentProgramme?.let {
                    // Marks that following "value" children are rating values, and keeps the
                    // rating system for them.
                    it.inRating = true
                    it.activeRatingSystem = attributes?.safeAttribute("system", 64)
                }
                "value" -> currentProgramme?.let {
                    // A "value" outside a rating starts no capture.
                    if (it.inRating) startCapture(CaptureKind.RATING_VALUE, it.activeRatingSystem)
                }
            }
        }

        /**
         * SAX may split one text node across several calls, so chunks are appended until the
         * capture closes; text arriving with no capture is dropped.
         */
        override fun characters(characters: CharArray, start: Int, length: Int) {
            capture?.append(characters, start, length, limits.maxTextChars)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            cancellation.throwIfCancelled()
            val name = elementName(localName, qName)
            capture?.let {
                // A capture closes only on an end tag with its own element name, so text inside an
                // unrelated child element nested in it is still appended.
                if (it.elementName == name) {
                    capture = null
                    acceptCapture(it)
                }
            }
            when (name) {
                "channel" -> finishChannel()
                "programme" -> finishProgramme()
                "rating" -> currentProgramme?.let {
                    // Leaving the rating stops later "value" elements from being read as rating
                    // values.
                    it.inRating = false
                    it.activeRatingSystem = null
                }
            }
        }

        /**
         * Recoverable errors are treated as fatal; the thrown SAXException has no embedded
         * exception, so it maps to MALFORMED_XML.
         */
        override fun error(exception: SAXParseException): Unit = throw SAXException("MALFORMED_XML")
        override fun fatalError(exception: SAXParseException): Unit = throw SAXException("MALFORMED_XML")

        /**
         * Reads the counters at call time, after parsing has finished.
         */
        fun summary(): ParseSummary = ParseSummary(accepted, rejected, ignored)

        /**
         * Programmes hold no secrets, so only the open channel needs closing.
         */
        fun closePendingSecrets() {
            currentChannel?.iconLocator?.close()
            currentChannel = null
        }

        /**
         * With maxRecords of 1000, for example, the start tag of the 1001st channel or programme
         * throws RECORD_LIMIT_EXCEEDED and aborts the whole parse.
         */
        private fun beginRecord() {
            ordinal += 1
            if (ordinal > limits.maxRecords) throw SafeParseException(ParseDiagnosticCode.RECORD_LIMIT_EXCEEDED)
        }

        private fun startCapture(kind: CaptureKind, qualifier: String?) {
            // The first capture wins, so nested capturable elements do not replace it.
            if (capture != null) return
            // Each kind maps to the element name whose end tag closes it; these names must match
            // the cases in startElement.
            val elementName = when (kind) {
                CaptureKind.CHANNEL_NAME -> "display-name"
                CaptureKind.TITLE -> "title"
                CaptureKind.DESCRIPTION -> "desc"
                CaptureKind.CATEGORY -> "category"
                CaptureKind.EPISODE_NUMBER -> "episode-num"
                CaptureKind.RATING_VALUE -> "value"
                CaptureKind.LANGUAGE -> "language"
            }
            capture = TextCapture(elementName, kind, qualifier)
        }

        private fun acceptCapture(completed: TextCapture) {
            // Null means the text overflowed or held a non-whitespace control character.
            val value = completed.safeValue()
            // Marks whichever records are open; if a channel and a programme are both open, both
            // become invalid.
            if (value == null) {
                currentChannel?.invalid = true
                currentProgramme?.invalid = true
                return
            }
            // Blank text is skipped without invalidating the record.
            if (value.isBlank()) return

            val programme = currentProgramme
            when (completed.kind) {
                CaptureKind.CHANNEL_NAME ->
                    addBounded(currentChannel?.displayNames, LocalizedText(value, completed.qualifier))
                CaptureKind.TITLE -> addBounded(programme?.titles, LocalizedText(value, completed.qualifier))
                CaptureKind.DESCRIPTION -> addBounded(programme?.descriptions, LocalizedText(value, completed.qualifier))
                CaptureKind.CATEGORY -> addBounded(programme?.categories, LocalizedText(value, completed.qualifier))
                CaptureKind.EPISODE_NUMBER ->
                    addBounded(programme?.episodeNumbers, XmltvEpisodeNumber(completed.qualifier, value))
                CaptureKind.RATING_VALUE -> programme?.let {
                    // Only the first rating value in a programme is kept.
                    if (it.rating == null) it.rating = XmltvRating(completed.qualifier, value)
                }
                // Languages are stored without their lang qualifier.
                CaptureKind.LANGUAGE -> addBounded(programme?.languages, value)
            }
        }

        // A field beyond the per-record limit invalidates the open record instead of being added.
        private fun <T> addBounded(target: MutableList<T>?, value: T) {
            if (target == null) return
            // With maxFieldsPerRecord of 4, for example, a fifth title is not added and marks the
            // record invalid, so it is rejected at its end tag.
            if (target.size == limits.maxFieldsPerRecord) {
                currentChannel?.invalid = true
                currentProgramme?.invalid = true
            } else {
                target.add(value)
            }
        }

        private fun finishChannel() {
            // An end tag with no open channel is ignored.
            val record = currentChannel ?: return
            currentChannel = null
            capture = null
            val id = record.reference
            // A channel needs a valid id, at least one display name, and no field that was invalid
            // or over the limit.
            if (record.invalid || id == null || record.displayNames.isEmpty()) {
                record.iconLocator?.close()
                reject(ParseDiagnosticCode.INVALID_XMLTV_CHANNEL)
            } else {
                accepted += 1
                // The icon locator moves into the emitted record, so it is not closed on this
                // path.
                emit(
                    XmltvParseEvent.Channel(
                        XmltvChannelRecord(
                            id,
                            record.displayNames.toList(),
                            record.iconLocator,
                        ),
                    ),
                )
            }
        }

        private fun finishProgramme() {
            val record = currentProgramme ?: return
            currentProgramme = null
            capture = null
            val channelId = record.channelReference
            // Structural checks come before time parsing, so records missing a channel id or a
            // title are rejected with the generic programme code.
            if (record.invalid || channelId == null || record.titles.isEmpty()) {
                reject(ParseDiagnosticCode.INVALID_XMLTV_PROGRAMME)
                return
            }
            val start = XmltvTimeParser.parse(record.rawStart, defaultZone)
            val end = XmltvTimeParser.parse(record.rawStop, defaultZone)
            // If either time fails, the record is rejected with a code derived from the failure.
            if (start !is XmltvTimeResult.Success || end !is XmltvTimeResult.Success) {
                reject(timeFailureCode(start, end))
                return
            }
            // A zero or negative duration is rejected; for example, start and stop at the same
            // second.
            if (end.epochSeconds <= start.epochSeconds) {
                reject(ParseDiagnosticCode.INVALID_XMLTV_PROGRAMME)
                return
            }
            // Valid programmes outside the window count as ignored, not rejected, and emit no
            // event.
            if (!window.overlaps(start.epochSeconds, end.epochSeconds)) {
                ignored += 1
                return
            }
            accepted += 1
            emit(
                XmltvParseEvent.Programme(
                    XmltvProgrammeRecord(
                        channelReference = channelId,
                        startUtc = start.epochSeconds,
                        endUtc = end.epochSeconds,
                        titles = record.titles.toList(),
                        descriptions = record.descriptions.toList(),
                        categories = record.categories.toList(),
                        episodeNumbers = record.episodeNumbers.toList(),
                        rating = record.rating,
                        languages = record.languages.toList(),
                    ),
                ),
            )
        }

        private fun reject(code: ParseDiagnosticCode) {
            rejected += 1
            // The ordinal is the count of records begun so far; when a nested start displaces an
            // unfinished record, reject runs before beginRecord, so the ordinal still refers to
            // the displaced record.
            emit(XmltvParseEvent.Rejected(ParseDiagnostic(code, ordinal)))
        }

        private fun timeFailureCode(
            start: XmltvTimeResult?,
            end: XmltvTimeResult?,
        ): ParseDiagnosticCode {
            // Start is checked before end, so its failure code wins when both fail; a result that
            // is neither Success nor Failure falls through to INVALID_XMLTV_TIME.
            val failure = listOf(start, end).filterIsInstance<XmltvTimeResult.Failure>().firstOrNull()
            return when (failure?.reason) {
                XmltvTimeFailure.MISSING_TIMEZONE -> ParseDiagnosticCode.MISSING_XMLTV_TIMEZONE
                XmltvTimeFailure.AMBIGUOUS_LOCAL_TIME -> ParseDiagnosticCode.AMBIGUOUS_XMLTV_LOCAL_TIME
                XmltvTimeFailure.NONEXISTENT_LOCAL_TIME -> ParseDiagnosticCode.NONEXISTENT_XMLTV_LOCAL_TIME
                else -> ParseDiagnosticCode.INVALID_XMLTV_TIME
            }
        }

        /**
         * Trims before validating, so "  ch1  " becomes "ch1"; blank, overlong or
         * control-containing values become null.
         */
        private fun safeIdentifier(value: String?): String? {
            val candidate = value?.trim() ?: return null
            return candidate.takeIf {
                it.isNotBlank() &&
                    it.length <= limits.maxFieldChars &&
                    it.none(Char::isISOControl)
            }
        }

        /**
         * Length is capped at 8192 or maxTextChars, whichever is smaller. Inner whitespace is
         * refused, unlike for identifiers, and a conversion failure also gives null.
         */
        private fun secretLocator(value: String?): SecretValue? {
            val candidate = value?.trim() ?: return null
            if (
                candidate.isBlank() ||
                candidate.length > minOf(8192, limits.maxTextChars) ||
                candidate.any { it.isISOControl() || it.isWhitespace() }
            ) {
                return null
            }
            return runCatching { SecretValue.fromUtf8(candidate) }.getOrNull()
        }

        /**
         * Same trimming and checks as safeIdentifier, but with a caller-given maximum length: 32
         * for lang, 64 for system.
         */
        private fun Attributes.safeAttribute(name: String, maximumLength: Int): String? {
            val candidate = getValue(name)?.trim() ?: return null
            return candidate.takeIf {
                it.isNotBlank() &&
                    it.length <= maximumLength &&
                    it.none(Char::isISOControl)
            }
        }

        /**
         * Prefers the namespace-aware local name; otherwise strips the prefix from the qualified
         * name, so "tv:Title" becomes "title".
         */
        private fun elementName(localName: String?, qualifiedName: String?): String =
            localName?.takeIf(String::isNotBlank)?.lowercase()
                ?: qualifiedName.orEmpty().substringAfter(':').lowercase()

        private enum class CaptureKind {
            CHANNEL_NAME,
            TITLE,
            DESCRIPTION,
            CATEGORY,
            EPISODE_NUMBER,
            RATING_VALUE,
            LANGUAGE,
        }

        /**
         * Builder for a channel while its element is open; invalid is set by over-limit or bad
         * text fields.
         */
        private data class MutableChannel(
            val reference: String?,
            val displayNames: MutableList<LocalizedText> = mutableListOf(),
            var iconLocator: SecretValue? = null,
            var invalid: Boolean = false,
        )

        /**
         * Builder for a programme while its element is open; inRating and activeRatingSystem track
         * whether a rating element is currently open.
         */
        private data class MutableProgramme(
            val channelReference: String?,
            val rawStart: String?,
            val rawStop: String?,
            val titles: MutableList<LocalizedText> = mutableListOf(),
            val descriptions: MutableList<LocalizedText> = mutableListOf(),
            val categories: MutableList<LocalizedText> = mutableListOf(),
            val episodeNumbers: MutableList<XmltvEpisodeNumber> = mutableListOf(),
            val languages: MutableList<String> = mutableListOf(),
            var inRating: Boolean = false,
            var activeRatingSystem: String? = null,
            var rating: XmltvRating? = null,
            var invalid: Boolean = false,
        )

        /**
         * Collects one element's text; elementName is the end tag that closes it, and qualifier is
         * its lang or system attribute.
         */
        private data class TextCapture(
            val elementName: String,
            val kind: CaptureKind,
            val qualifier: String?,
            private val value: StringBuilder = StringBuilder(),
            private var overflow: Boolean = false,
        ) {
            fun append(characters: CharArray, start: Int, length: Int, maximumLength: Int) {
                if (overflow) return
                // Once the total would exceed the limit, the text is dropped and overflow stays
                // set; with a limit of 10, chunks of 6 and 5 overflow on the second chunk.
                if (value.length + length > maximumLength) {
                    overflow = true
                    value.clear()
                } else {
                    value.append(characters, start, length)
                }
            }

            // Collapses whitespace runs to single spaces; any other control character rejects the value.
            fun safeValue(): String? {
                if (overflow) return null
                // Leading whitespace is dropped because nothing is yet built, and trailing
                // whitespace is trimmed, so "  Late\n\tNews " becomes "Late News".
                return buildString(value.length) {
                    var previousWasSpace = false
                    value.forEach { character ->
                        if (character.isWhitespace()) {
                            if (!previousWasSpace && isNotEmpty()) append(' ')
                            previousWasSpace = true
                        } else {
                            // Tab and newline are whitespace and handled above, so only other
                            // control characters get here; forEach is inline, so this returns null
                            // from safeValue itself.
                            if (character.isISOControl()) return null
                            append(character)
                            previousWasSpace = false
                        }
                    }
                }.trim()
            }
        }
    }
}
