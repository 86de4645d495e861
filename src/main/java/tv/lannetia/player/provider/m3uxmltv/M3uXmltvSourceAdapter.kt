/*
 * Turns M3U playlists and XMLTV guides into staged catalogue batches for a refresh generation, and
 * reports progress as it goes. `testConnection` and `refresh` run their work inside
 * `credentialVault.use` and map any failure except cancellation to a `FailureReason`. Playlist
 * import streams records from `M3uParser` into `PlaylistImportCollector`, which fills 250-item
 * group and channel buffers; it shares `Ref.LongRef` accepted and rejected counters with
 * `flushBatch`. Guide import streams `XmltvParser` records into `ImportGuideCollector`, and
 * `matchXmltvChannel` resolves each programme's channel by asking the sink about hashed aliases
 * built the same way as `recordAliases`. Every displayed string passes
 * `safePresentationMetadataOrNull` before staging, and stream locators and headers leave only as
 * an encoded `SecretValue`.
 */
package tv.lannetia.player.provider.m3uxmltv

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.lannetia.player.domain.source.ChannelAlias
import tv.lannetia.player.domain.source.ChannelAliasKind
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.ProgrammeId
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.SourcePort
import tv.lannetia.player.domain.source.SourceProbeRequest
import tv.lannetia.player.domain.source.SourceProgress
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceProgressStage
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.domain.source.SourceRefreshResult
import tv.lannetia.player.domain.source.SourceTestResult
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.domain.source.StagedChannelAlias
import tv.lannetia.player.domain.source.StagedChannelGroup
import tv.lannetia.player.domain.source.StagedProgramme
import tv.lannetia.player.provider.http.HttpFailureReason
import tv.lannetia.player.provider.http.HttpRequestLimits
import tv.lannetia.player.provider.http.SafeCharsetHint
import tv.lannetia.player.provider.http.SafeHttpFailure
import tv.lannetia.player.provider.http.SafeResponseMetadata
import tv.lannetia.player.provider.http.StreamingHttpClient
import tv.lannetia.player.provider.m3uxmltv.parser.GuideWindow
import tv.lannetia.player.provider.m3uxmltv.parser.LocalizedText
import tv.lannetia.player.provider.m3uxmltv.parser.M3uChannelRecord
import tv.lannetia.player.provider.m3uxmltv.parser.M3uDuplicateTracker
import tv.lannetia.player.provider.m3uxmltv.parser.M3uIdentity
import tv.lannetia.player.provider.m3uxmltv.parser.M3uParser
import tv.lannetia.player.provider.m3uxmltv.parser.ParseDiagnosticCode
import tv.lannetia.player.provider.m3uxmltv.parser.ParserLimits
import tv.lannetia.player.provider.m3uxmltv.parser.SafeParseException
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvEpisodeNumber
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvParser
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvProgrammeRecord
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvRating
import tv.lannetia.player.security.CredentialVault
import tv.lannetia.player.security.SecretLocatorVault
import tv.lannetia.player.security.SecretValue
import tv.lannetia.player.security.VaultException

/**
 * Both `maximumRetainedXmltvMatches` and `nowEpochSeconds` can be injected; the clock only drives
 * `guideWindow`, so a fixed lambda pins the guide window.
 */
class M3uXmltvSourceAdapter(
    private val credentialVault: CredentialVault,
    internal val locatorVault: SecretLocatorVault,
    internal val httpClient: StreamingHttpClient,
    internal val maximumRetainedXmltvMatches: Int = DEFAULT_MAXIMUM_RETAINED_XMLTV_MATCHES,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : SourcePort {
    override val sourceType: SourceType = SourceType.M3U_XMLTV
    override val capabilities: Set<SourceCapability> = setOf(
        SourceCapability.M3U_LIVE,
        SourceCapability.XMLTV_GUIDE,
        SourceCapability.SAFE_STREAM_HEADERS,
    )

    init {
        // Construction fails with `IllegalArgumentException` for values outside 1..25_000. For
        // example, 0 and 25_001 both fail.
        require(maximumRetainedXmltvMatches in 1..DEFAULT_MAXIMUM_RETAINED_XMLTV_MATCHES)
    }

    override suspend fun testConnection(
        request: SourceProbeRequest,
        progress: SourceProgressSink,
    ): SourceTestResult = try {
        // The credential exists only inside `use`, so the whole probe runs within that block.
        credentialVault.use(request.credentialRef) { testConnectionBody(request, progress, it) }
    } catch (cancelled: CancellationException) {
        // `CancellationException` is itself an `Exception`, so this catch must stay ahead of the
        // generic one; otherwise a cancelled coroutine would be reported as `UNKNOWN`.
        throw cancelled
    } catch (failure: VaultException) {
        SourceTestResult.Failed(RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE)
    } catch (failure: SafeParseException) {
        SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
    } catch (failure: Exception) {
        SourceTestResult.Failed(RefreshState.FailureReason.UNKNOWN)
    }

    override suspend fun refresh(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        progress: SourceProgressSink,
    ): SourceRefreshResult = try {
        // Refresh mirrors `testConnection`: the same catch order applies, and the credential never
        // leaves the `use` block.
        credentialVault.use(request.credentialRef) { refreshCredentials(it, request, progress, sink) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: VaultException) {
        SourceRefreshResult.Failed(RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE)
    } catch (failure: SafeParseException) {
        SourceRefreshResult.Failed(RefreshState.FailureReason.INVALID_DATA)
    } catch (failure: Exception) {
        SourceRefreshResult.Failed(RefreshState.FailureReason.UNKNOWN)
    }

    internal suspend fun importPlaylist(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        progress: SourceProgressSink,
        input: InputStream,
        metadata: SafeResponseMetadata,
        channelAliases: MutableMap<ChannelAlias, ChannelId?>?,
    ): ImportCount {
        // The stage is announced with no counts before the first record is read. Later emissions
        // come from `flushBatch` and carry running totals.
        progress.emit(SourceProgress(SourceProgressStage.PARSING_PLAYLIST))
        // `groupsSeen`, the duplicate tracker, the buffers and the counters live only for this one
        // import, so repeated imports start fresh.
        val groupsSeen = LinkedHashSet<String>()
        val duplicateTracker = M3uDuplicateTracker(MAX_CATALOGUE_CHANNELS)
        val groups = ArrayList<StagedChannelGroup>(BATCH_SIZE)
        val channels = ArrayList<StagedChannel>(BATCH_SIZE)
        // `Ref.LongRef` lets the collector and `flushBatch` mutate and read the same counters,
        // which a plain `Long` local could not share.
        val accepted = Ref.LongRef()
        val rejected = Ref.LongRef()

        // The parser is capped at 25_000 records, the same cap the duplicate tracker uses.
        // `charset()` yields null when the response carried no charset hint.
        M3uParser().parse(input, metadata.charset(), PLAYLIST_PARSER_LIMITS).collect(
            PlaylistImportCollector(
                this, rejected, request, duplicateTracker, groupsSeen, groups, channels,
                channelAliases, accepted, sink, progress,
            ),
        )
        // Sends whatever the collector left buffered. If both lists are already empty, no batch
        // and no progress event are emitted.
        flushBatch(groups, channels, sink, request, progress, accepted, rejected)
        return ImportCount(accepted.element, rejected.element)
    }

    // Each batch carries only the generation and aliases. Nulls are dropped before chunking, so
    // 600 resolved aliases go out as batches of 250, 250 and 100.
    internal suspend fun stageAliases(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        aliases: Map<ChannelAlias, ChannelId?>,
    ) {
        // Ambiguous aliases (mapped to null) are not staged.
        aliases.entries.asSequence()
            .mapNotNull { (alias, channelId) -> channelId?.let { StagedChannelAlias(it, alias) } }
            .chunked(BATCH_SIZE)
            .forEach { chunk ->
            sink.accept(
                SourceCatalogueBatch(
                    generation = request.generation,
                    channelAliases = chunk,
                ),
            )
        }
    }

    internal suspend fun importGuide(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        progress: SourceProgressSink,
        input: InputStream,
    ): ImportCount {
        // Announces the guide stage with no counts. Counted updates follow each non-empty
        // `importGuideFlush`.
        progress.emit(SourceProgress(SourceProgressStage.PARSING_GUIDE))
        val matchedChannelIds = HashMap<String, ChannelId?>()
        val pending = ArrayList<StagedProgramme>(BATCH_SIZE)
        val accepted = Ref.LongRef()
        val rejected = Ref.LongRef()

        // The window is computed once, so every programme in this parse is judged against the same
        // six-hours-back to seven-days-ahead range.
        XmltvParser().parse(input, window = guideWindow()).collect(
            ImportGuideCollector(matchedChannelIds, rejected, this, sink, request, pending, accepted, progress),
        )
        // Flushes the final partial programme batch, if any, before the totals are returned.
        importGuideFlush(pending, sink, request, progress, accepted, rejected)
        return ImportCount(accepted.element, rejected.element)
    }

    // Exact and case-folded provider ids win; a display-name match is only used when it is unambiguous.
    internal suspend fun matchXmltvChannel(
        reference: String,
        displayNames: List<String>,
        sink: SourceBatchSink,
    ): ChannelId? {
        // Lookup hashes the reference after `normalizeExact`, matching the `PROVIDER_ID` alias
        // that `recordAliases` stages from a tvg-id.
        sink.channelIdFor(
            ChannelAlias(ChannelAliasKind.PROVIDER_ID, M3uIdentity.sha256(M3uIdentity.normalizeExact(reference))),
        )?.let {
            return it
        }
        // Runs only when the exact lookup misses, and uses the case-folded hash that
        // `recordAliases` also stores.
        sink.channelIdFor(
            ChannelAlias(
                ChannelAliasKind.PROVIDER_ID_CASE_FOLDED,
                M3uIdentity.sha256(M3uIdentity.normalizeForMatch(reference)),
            ),
        )?.let {
            return it
        }
        // A set collapses repeated hits, so two display names resolving to the same channel still
        // count as one match.
        val nameMatches = LinkedHashSet<ChannelId>()
        // Blank and duplicate normalized names are removed first, so each name costs at most one
        // sink lookup.
        val normalizedNames = displayNames.asSequence()
            .map(M3uIdentity::normalizeForMatch)
            .filter(String::isNotBlank)
            .distinct()
        for (normalizedName in normalizedNames) {
            sink.channelIdFor(ChannelAlias(ChannelAliasKind.NORMALIZED_NAME, M3uIdentity.sha256(normalizedName)))
                ?.let { nameMatches.add(it) }
        }
        // Returns null for zero matches or for two or more distinct channels. For example, names
        // that resolve to A and A give A, while A and B give null.
        return nameMatches.singleOrNull()
    }

    // Yields at most four aliases: `PROVIDER_ID` and `PROVIDER_ID_CASE_FOLDED` from a non-blank
    // tvg-id, plus one `NORMALIZED_NAME` each for tvg-name and title. The hashing matches
    // `matchXmltvChannel`, so guide references can find these channels.
    internal fun recordAliases(
        record: M3uChannelRecord,
        presentation: SafeM3uPresentation,
    ): Set<ChannelAlias> = buildSet {
        record.tvgId?.takeIf(String::isNotBlank)?.let {
            add(ChannelAlias(ChannelAliasKind.PROVIDER_ID, M3uIdentity.sha256(M3uIdentity.normalizeExact(it))))
            add(
                ChannelAlias(
                    kind = ChannelAliasKind.PROVIDER_ID_CASE_FOLDED,
                    hash = M3uIdentity.sha256(M3uIdentity.normalizeForMatch(it)),
                ),
            )
        }
        // If tvg-name and title normalize to the same text, only one name alias is added.
        sequenceOf(presentation.tvgName, presentation.title)
            .filterNotNull()
            .map(M3uIdentity::normalizeForMatch)
            .filter(String::isNotBlank)
            .distinct()
            .forEach {
                add(ChannelAlias(ChannelAliasKind.NORMALIZED_NAME, M3uIdentity.sha256(it)))
            }
    }

    // An alias claimed by two different channels stays in the map as null so it is never staged.
    internal fun mergeAlias(
        aliases: MutableMap<ChannelAlias, ChannelId?>,
        alias: ChannelAlias,
        channelId: ChannelId,
    ) {
        // The 75_000 cap is checked only for unseen aliases, so re-merging existing ones never
        // throws. An alias already set to null stays null, because null never equals a
        // `channelId`.
        if (!aliases.containsKey(alias)) {
            if (aliases.size == MAX_ALIASES) throw SafeParseException(ParseDiagnosticCode.ALIAS_LIMIT_EXCEEDED)
            aliases[alias] = channelId
        } else if (aliases[alias] != channelId) {
            aliases[alias] = null
        }
    }

    // Returns null when no title survives filtering; every other field just becomes absent when it
    // fails.
    @Throws(IOException::class)
    internal fun XmltvProgrammeRecord.toSafeStagedProgramme(channelId: ChannelId): StagedProgramme? {
        val title = preferredLocalizedText(
            titles.mapNotNull { safeLocalizedText(it, MAX_PROGRAMME_TITLE_LENGTH) },
        ) ?: return null
        val description = preferredLocalizedText(
            descriptions.mapNotNull { safeLocalizedText(it, MAX_DESCRIPTION_LENGTH) },
        )
        // Entries whose value fails filtering are dropped. The survivor is chosen by system
        // priority (`xmltv_ns`, then `onscreen`, then others), then by lowercased system, then by
        // value. For example, `onscreen` "S1E2" and `xmltv_ns` "0.1." give "xmltv_ns:0.1.".
        val episodeNumber = episodeNumbers
            .asSequence()
            .mapNotNull { episode ->
                val safeValue = episode.value.safePresentationMetadataOrNull(MAX_EPISODE_LENGTH)
                    ?: return@mapNotNull null
                val safeSystem = episode.system?.safePresentationMetadataOrNull(MAX_METADATA_SYSTEM_LENGTH)
                // A present but rejected system discards the whole entry rather than keeping an
                // unqualified value.
                if (episode.system != null && safeSystem == null) return@mapNotNull null
                XmltvEpisodeNumber(safeSystem, safeValue)
            }
            .toList()
            .minWithOrNull(
                compareBy<XmltvEpisodeNumber>(
                    { episode -> episodeSystemPriority(episode.system) },
                    { episode -> episode.system.orEmpty().lowercase(Locale.ROOT) },
                    { episode -> episode.value },
                ),
            )
            ?.let { qualifiedEpisodeOrRating(it) }
        // A rating follows the same rule as episodes: the value must pass, and a rejected system
        // drops the rating entirely.
        val rating = rating
            ?.let { parsedRating ->
                val value = parsedRating.value.safePresentationMetadataOrNull(MAX_RATING_LENGTH)
                    ?: return@let null
                val system = parsedRating.system?.safePresentationMetadataOrNull(MAX_METADATA_SYSTEM_LENGTH)
                if (parsedRating.system != null && system == null) return@let null
                XmltvRating(system, value)
            }
            ?.let { qualifiedEpisodeOrRating(it) }
        // Passing categories are deduplicated, joined and cut to 256 characters. For example,
        // News, News, Sports becomes "News / Sports".
        val category = categories
            .asSequence()
            .mapNotNull { it.value.safePresentationMetadataOrNull(MAX_CATEGORY_LENGTH) }
            .distinct()
            .joinToString(" / ")
            .take(MAX_CATEGORY_LENGTH)
            .takeIf(String::isNotBlank)
        // The chosen title's language wins, then the programme's own language list; the first one
        // that passes the filter is used.
        val language = sequenceOf(title.language)
            .plus(languages.asSequence())
            .filterNotNull()
            .mapNotNull { it.safePresentationMetadataOrNull(MAX_LANGUAGE_LENGTH) }
            .firstOrNull()
            ?.take(MAX_LANGUAGE_LENGTH)
        val stableMaterial = listOf(
            channelId.stableKey,
            startUtc.toString(),
            endUtc.toString(),
            M3uIdentity.normalizeForMatch(title.value),
            episodeNumber.orEmpty(),
        ).joinToString("\u001F")
        // Episode and rating are truncated again because the "system:" prefix can push them past
        // the limit. For example, a 64-character system plus a 128-character value gives 193
        // characters.
        return StagedProgramme(
            ProgrammeId(channelId, "xmltv-v1-" + M3uIdentity.sha256(stableMaterial).take(32)),
            startUtc,
            endUtc,
            title.value,
            description?.value.orEmpty(),
            category,
            episodeNumber?.take(MAX_EPISODE_LENGTH),
            rating?.take(MAX_RATING_LENGTH),
            language,
        )
    }

    // A rejected language becomes null but keeps the text, unlike episode and rating systems,
    // which discard the entry.
    private fun safeLocalizedText(text: LocalizedText, maximumValueLength: Int): LocalizedText? {
        val safeValue = text.value.safePresentationMetadataOrNull(maximumValueLength) ?: return null
        val safeLanguage = text.language?.safePresentationMetadataOrNull(MAX_LANGUAGE_LENGTH)
        return LocalizedText(safeValue, safeLanguage)
    }

    // Tries "en-CA" and then "en", ignoring case, before falling back to the first entry. For
    // example, fr and EN give EN, and an empty list gives null.
    private fun preferredLocalizedText(values: List<LocalizedText>): LocalizedText? =
        PREFERRED_LANGUAGES
            .asSequence()
            .mapNotNull { language -> values.firstOrNull { it.language.equals(language, ignoreCase = true) } }
            .firstOrNull()
            ?: values.firstOrNull()

    // `name` is the tvg-name when present, otherwise the title.
    internal data class SafeM3uPresentation(
        val name: String,
        val tvgName: String?,
        val title: String,
        val groupName: String?,
        val channelNumber: String?,
    )

    // A tvg-name that is present but rejected discards the whole record, while a rejected group or
    // channel number only becomes null.
    internal fun M3uChannelRecord.safePresentationMetadata(): SafeM3uPresentation? {
        val safeTvgName = tvgName?.safePresentationMetadataOrNull(MAX_CHANNEL_NAME_LENGTH)
        if (tvgName != null && safeTvgName == null) return null
        val safeTitle = title.safePresentationMetadataOrNull(MAX_CHANNEL_NAME_LENGTH) ?: return null
        return SafeM3uPresentation(
            name = safeTvgName ?: safeTitle,
            tvgName = safeTvgName,
            title = safeTitle,
            groupName = groupTitle?.safePresentationMetadataOrNull(MAX_GROUP_NAME_LENGTH),
            channelNumber = channelNumber?.safePresentationMetadataOrNull(MAX_CHANNEL_NUMBER_LENGTH),
        )
    }

    // Rejects text that looks like it carries a link, credentials or key material.
    internal fun String.safePresentationMetadataOrNull(maximumLength: Int): String? {
        // Returns the trimmed text. Over-long input is rejected, never truncated.
        val trimmed = trim()
        if (trimmed.isBlank() || trimmed.length > maximumLength) return null
        if (trimmed.any(Char::isISOControl)) return null
        val lowercase = trimmed.lowercase(Locale.ROOT)
        // Cheap substring checks run before the regexes. For example, "?id=5" trips
        // `QUERY_VALUE_PATTERN` and "token: x" trips `AUTH_MARKER_PATTERN`, while "Sports & News"
        // passes.
        if (
            "://" in lowercase ||
            "www." in lowercase ||
            "-----begin " in lowercase ||
            URI_SCHEME_PATTERN.containsMatchIn(trimmed) ||
            WWW_PATTERN.containsMatchIn(trimmed) ||
            QUERY_VALUE_PATTERN.containsMatchIn(trimmed) ||
            USER_INFO_PATTERN.containsMatchIn(trimmed) ||
            AUTH_MARKER_PATTERN.containsMatchIn(trimmed)
        ) {
            return null
        }
        return trimmed
    }

    // The system is trimmed and lowercased first, so " XMLTV_NS " ranks 0.
    private fun episodeSystemPriority(system: String?): Int = when (system?.trim()?.lowercase(Locale.ROOT)) {
        "xmltv_ns" -> 0
        "onscreen" -> 1
        else -> 2
    }

    private fun qualifiedEpisodeOrRating(value: XmltvEpisodeNumber): String =
        qualifyMetadata(value.system, value.value)

    private fun qualifiedEpisodeOrRating(value: XmltvRating): String =
        qualifyMetadata(value.system, value.value)

    // A blank or absent system leaves the value bare. For example, system "mpaa" and value "PG"
    // give "mpaa:PG".
    private fun qualifyMetadata(system: String?, value: String): String =
        system?.trim()?.takeIf(String::isNotBlank)?.let { "$it:$value" } ?: value

    internal suspend fun fillArtworkOrAbortGeneration(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        channelId: ChannelId,
        icon: SecretValue,
    ) {
        // If `storeArtwork` throws, the try below is never reached and no generation cleanup runs.
        val artwork = locatorVault.storeArtwork(request.generation, icon)
        try {
            // A false result from `fillArtworkIfMissing` is turned into a failure so it takes the
            // same cleanup path as a thrown error.
            if (!sink.fillArtworkIfMissing(channelId, artwork)) {
                throw SafeParseException(ParseDiagnosticCode.INVALID_XMLTV_CHANNEL)
            }
        } catch (throwable: Throwable) {
            // `NonCancellable` lets the delete run even when the failure is a cancellation.
            // Cleanup errors are swallowed, except a `CancellationException`, which propagates in
            // place of the original throwable.
            withContext(NonCancellable) {
                runCatching { locatorVault.deleteGeneration(request.generation) }
                    .onFailure { cleanupFailure ->
                        if (cleanupFailure is CancellationException) throw cleanupFailure
                    }
                Unit
            }
            throw throwable
        }
    }

    // Version byte, length-prefixed stream locator, then the optional approved headers as length-prefixed pairs.
    internal fun playbackSecret(
        record: M3uChannelRecord,
        retainApprovedHeaders: Boolean,
    ): SecretValue {
        // The buffer is wiped in the outer finally even if encoding throws partway through.
        val output = WipingByteArrayOutputStream()
        try {
            // For a 20-byte locator with no headers, the result is 1 + 4 + 20 + 4 = 29 bytes.
            // `DataOutputStream` writes the ints big-endian.
            DataOutputStream(output).use { data ->
                data.writeByte(1)
                record.streamLocator.useBytes { writeBytes(data, it) }
                val headers = if (retainApprovedHeaders) {
                    // Sorting by lowercased name makes the encoding independent of map iteration
                    // order.
                    record.requestHeaders.entries.sortedBy { (name, _) -> name.name.lowercase(Locale.ROOT) }
                } else {
                    emptyList()
                }
                // When headers are not retained, a count of 0 is still written, so the layout
                // stays fixed.
                data.writeInt(headers.size)
                for ((name, value) in headers) {
                    writeUtf8(data, name.name)
                    value.useBytes { writeBytes(data, it) }
                }
            }
            // `toByteArray` returns another plaintext copy, which is zeroed once
            // `SecretValue.copyOf` has taken its own.
            val encoded = output.toByteArray()
            return try {
                SecretValue.copyOf(encoded)
            } finally {
                encoded.fill(0)
            }
        } finally {
            output.wipe()
        }
    }

    private fun writeUtf8(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        try {
            writeBytes(output, bytes)
        } finally {
            bytes.fill(0)
        }
    }

    private fun writeBytes(output: DataOutputStream, bytes: ByteArray) {
        // Every field must be 1 to 8192 bytes, so an empty locator, header name or header value
        // throws `IllegalArgumentException`.
        require(bytes.isNotEmpty() && bytes.size <= 8192) { "Invalid locator material" }
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    // Any parse error yields false. Passing requires an https scheme in any case, a non-blank host
    // and no user-info part.
    internal fun SecretValue.isStrictHttps(): Boolean = useUtf8 { raw ->
        runCatching {
            val uri = URI(raw)
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null
        }.getOrDefault(false)
    }

    // A null hint yields null, leaving charset choice to the parser.
    internal fun SafeResponseMetadata.charset(): Charset? = when (charsetHint) {
        null -> null
        SafeCharsetHint.UTF_8 -> Charsets.UTF_8
        SafeCharsetHint.UTF_16LE -> Charsets.UTF_16LE
        SafeCharsetHint.UTF_16BE -> Charsets.UTF_16BE
        SafeCharsetHint.WINDOWS_1252 -> Charset.forName("windows-1252")
        SafeCharsetHint.ISO_8859_1 -> Charsets.ISO_8859_1
    }

    internal fun guideWindow(): GuideWindow {
        val nowSeconds = nowEpochSeconds()
        // For now = 1_000_000, the window is 978_400 to 1_604_800.
        return GuideWindow(nowSeconds - GUIDE_PAST_SECONDS, nowSeconds + GUIDE_FUTURE_SECONDS)
    }

    // All three transport refusals collapse to `INSECURE_TRANSPORT`, a configuration failure
    // counts as `INVALID_DATA`, and every other reason becomes `NETWORK`.
    internal fun SafeHttpFailure.toRefreshReason(): RefreshState.FailureReason = when (reason) {
        HttpFailureReason.INSECURE_TRANSPORT,
        HttpFailureReason.REDIRECT_REJECTED,
        HttpFailureReason.TLS_REJECTED,
        -> RefreshState.FailureReason.INSECURE_TRANSPORT
        HttpFailureReason.TIMEOUT -> RefreshState.FailureReason.TIMEOUT
        HttpFailureReason.RESPONSE_TOO_LARGE -> RefreshState.FailureReason.RESPONSE_TOO_LARGE
        HttpFailureReason.INVALID_CONFIGURATION -> RefreshState.FailureReason.INVALID_DATA
        else -> RefreshState.FailureReason.NETWORK
    }

    internal data class ImportCount(val accepted: Long, val rejected: Long)

    internal companion object {
        const val BATCH_SIZE = 250
        const val DEFAULT_MAXIMUM_RETAINED_XMLTV_MATCHES = 25_000
        const val MAX_ALIASES = 75_000
        const val MAX_CATALOGUE_CHANNELS = 25_000
        const val GUIDE_PAST_SECONDS = 6 * 3600L
        const val GUIDE_FUTURE_SECONDS = 7 * 24 * 3600L
        const val UNCATEGORIZED = "Uncategorized"
        const val MAX_CHANNEL_NAME_LENGTH = 256
        const val MAX_GROUP_NAME_LENGTH = 256
        const val MAX_CHANNEL_NUMBER_LENGTH = 32
        const val MAX_PROGRAMME_TITLE_LENGTH = 512
        const val MAX_DESCRIPTION_LENGTH = 4096
        const val MAX_CATEGORY_LENGTH = 256
        const val MAX_EPISODE_LENGTH = 128
        const val MAX_RATING_LENGTH = 64
        const val MAX_LANGUAGE_LENGTH = 35
        const val MAX_METADATA_SYSTEM_LENGTH = 64
        val PREFERRED_LANGUAGES = listOf("en-CA", "en")
        val URI_SCHEME_PATTERN = Regex("""(?i)\b[a-z][a-z0-9+.-]{1,31}://\S+""")
        val WWW_PATTERN = Regex("""(?i)\bwww\.[^\s]+""")
        val QUERY_VALUE_PATTERN = Regex("""[?&][A-Za-z0-9_.~-]{1,64}=[^\s&#]*""")
        val USER_INFO_PATTERN = Regex("""(?i)[^\s:@/]+:[^\s@/]+@[a-z0-9.-]+""")
        val AUTH_MARKER_PATTERN = Regex(
            """(?i)(?:\b(?:password|passwd|user(?:name)?|token|access[_-]?token|api[_-]?key|credential|secret)\s*[:=]|\b(?:authorization|proxy-authorization|cookie|set-cookie)\s*[:=]|\b(?:bearer|basic)\s+\S{12,})""",
        )
        /**
         * The record cap equals `MAX_CATALOGUE_CHANNELS`, so the parser and the duplicate tracker
         * stop at the same count.
         */
        val PLAYLIST_PARSER_LIMITS = ParserLimits.M3U.copy(maxRecords = MAX_CATALOGUE_CHANNELS)
        /**
         * Download caps equal the parser byte limits, so nothing is fetched that the parser would
         * refuse.
         */
        val PLAYLIST_HTTP_LIMITS = HttpRequestLimits(maximumResponseBytes = ParserLimits.M3U.maxBytes)
        val GUIDE_HTTP_LIMITS = HttpRequestLimits(maximumResponseBytes = ParserLimits.XMLTV.maxBytes)

        /** Sends the pending groups and channels as one batch and clears both lists. */
        internal suspend fun flushBatch(
            groups: ArrayList<StagedChannelGroup>,
            channels: ArrayList<StagedChannel>,
            sink: SourceBatchSink,
            request: SourceRefreshRequest,
            progress: SourceProgressSink,
            accepted: Ref.LongRef,
            rejected: Ref.LongRef,
        ) {
            if (groups.isNotEmpty() || channels.isNotEmpty()) {
                sink.accept(
                    SourceCatalogueBatch(
                        generation = request.generation,
                        groups = groups.toList(),
                        channels = channels.toList(),
                    ),
                )
                groups.clear()
                channels.clear()
                // Progress is reported only after a non-empty flush, carrying the running totals.
                progress.emit(SourceProgress(SourceProgressStage.PARSING_PLAYLIST, accepted.element, rejected.element))
            }
        }

        /** Sends the pending programmes as one batch and clears the list. */
        internal suspend fun importGuideFlush(
            pending: ArrayList<StagedProgramme>,
            sink: SourceBatchSink,
            request: SourceRefreshRequest,
            progress: SourceProgressSink,
            accepted: Ref.LongRef,
            rejected: Ref.LongRef,
        ) {
            if (pending.isNotEmpty()) {
                sink.accept(
                    SourceCatalogueBatch(
                        generation = request.generation,
                        programmes = pending.toList(),
                    ),
                )
                pending.clear()
                progress.emit(SourceProgress(SourceProgressStage.PARSING_GUIDE, accepted.element, rejected.element))
            }
        }
    }
}
