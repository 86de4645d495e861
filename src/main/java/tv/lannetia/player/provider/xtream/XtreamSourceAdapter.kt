/*
 * Implements the source port for Xtream panels. testConnection opens the stored credential, builds
 * access material from it and runs discover without a stage. refresh hands the credential to a
 * lambda object built from the request, the sink and the progress sink. discover calls the panel
 * in a fixed order and returns a capability report: account, categories, the live, VOD and series
 * lists, sampled short EPG and series details, then an XMLTV probe. Both entry points succeed only
 * when the report covers every capability of the descriptor. Any exception becomes a failed result
 * with a mapped reason, except cancellation, which is rethrown.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.EpisodeId
import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.MediaKind
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.ProgrammeId
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SeasonId
import tv.lannetia.player.domain.source.SeriesDetailsSnapshot
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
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
import tv.lannetia.player.domain.source.StagedChannelGroup
import tv.lannetia.player.domain.source.StagedEpisode
import tv.lannetia.player.domain.source.StagedMediaCategory
import tv.lannetia.player.domain.source.StagedProgramme
import tv.lannetia.player.domain.source.StagedSeason
import tv.lannetia.player.domain.source.StagedSeries
import tv.lannetia.player.domain.source.StagedVodItem
import tv.lannetia.player.domain.source.VodItemId
import tv.lannetia.player.provider.http.HttpFetchResult
import tv.lannetia.player.provider.http.OriginScopedStreamingHttpClient
import tv.lannetia.player.security.CredentialRef
import tv.lannetia.player.security.CredentialVault
import tv.lannetia.player.security.SecretLocatorVault
import tv.lannetia.player.security.SecretValue
import tv.lannetia.player.security.VaultException

/**
 * Source port for Xtream panels. Credentials come from the vault for the length of one call;
 * stream and artwork locators go back into the vault, so staged rows hold only references.
 */
class XtreamSourceAdapter(
    internal val locatorVault: SecretLocatorVault,
    private val credentialVault: CredentialVault,
    internal val httpClient: OriginScopedStreamingHttpClient,
) : SourcePort {
    override val sourceType: SourceType = SourceType.XTREAM

    /**
     * Everything discovery can report, so any discovered descriptor is covered by this port.
     */
    override val capabilities: Set<SourceCapability> = setOf(
        SourceCapability.XTREAM_LIVE,
        SourceCapability.XTREAM_VOD,
        SourceCapability.XTREAM_SERIES,
        SourceCapability.XTREAM_SHORT_EPG,
        SourceCapability.XTREAM_XMLTV,
        SourceCapability.CATCH_UP,
    )

    /** Staging target of one refresh. */
    internal class StageContext(val generation: SourceGeneration, val sink: SourceBatchSink)

    /**
     * Available when the account is active and still offers every capability of the descriptor.
     */
    override suspend fun testConnection(
        request: SourceProbeRequest,
        progress: SourceProgressSink,
    ): SourceTestResult = try {
        // The credential material exists only inside this block, and the access material is scoped
        // to the inner use block, so discovery must finish within both.
        val report = credentialVault.use(request.credentialRef) { material ->
            XtreamAccessMaterial.fromCredentialMaterial(material).use { access ->
                if (access.transportSecurity != request.descriptor.transportSecurity) {
                    // A transport security different from the descriptor's fails the test as
                    // invalid data before any request is sent.
                    throw XtreamAdapterException(RefreshState.FailureReason.INVALID_DATA)
                }
                discover(access, null, XtreamCatalogueObserver.NONE, progress)
            }
        }
        // Extra capabilities on the panel are accepted; only a missing one fails. For example, a
        // descriptor with live and VOD passes against a report of live, VOD and series.
        if (report.capabilities.containsAll(request.descriptor.capabilities)) {
            SourceTestResult.Available
        } else {
            SourceTestResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
    } catch (failure: Exception) {
        SourceTestResult.Failed(failure.toSafeReason())
    }

    /**
     * Stages the whole catalogue into the request's generation.
     */
    override suspend fun refresh(
        request: SourceRefreshRequest,
        sink: SourceBatchSink,
        progress: SourceProgressSink,
    ): SourceRefreshResult = try {
        // The credential work runs inside RefreshReportLambda, built from the request, this
        // adapter, the sink and the progress sink. The report it returns is checked below.
        val report = credentialVault.use(
            request.credentialRef,
            RefreshReportLambda(request, this, sink, progress),
        )
        // A missing capability fails the refresh even though batches may already have been handed
        // to the sink.
        if (report.capabilities.containsAll(request.descriptor.capabilities)) {
            SourceRefreshResult.Completed(request.generation)
        } else {
            SourceRefreshResult.Failed(RefreshState.FailureReason.INVALID_DATA)
        }
    } catch (failure: Exception) {
        SourceRefreshResult.Failed(failure.toSafeReason())
    }

    /**
     * Reports what the account offers without staging anything.
     */
    suspend fun discoverDevelopment(access: XtreamAccessMaterial): XtreamCapabilityReport =
        discover(access, null, XtreamCatalogueObserver.NONE, SourceProgressSink.NONE)

    /**
     * Fetches one series' seasons and episodes; episode locators are stored in [generation].
     */
    suspend fun fetchSeriesDetails(
        credentialRef: CredentialRef,
        generation: SourceGeneration,
        seriesId: SeriesId,
        reference: PlaybackLocatorRef,
    ): XtreamSeriesDetailsResult = try {
        // Three nested scopes: the credential, the access material built from it, and the series'
        // details locator read back from the vault under the given generation and reference.
        // SeriesDetailsKeyLambda does the fetch inside all three.
        credentialVault.use(credentialRef) { material ->
            XtreamAccessMaterial.fromCredentialMaterial(material).use { access ->
                locatorVault.usePlayback(
                    generation,
                    reference,
                    SeriesDetailsKeyLambda(this, access, generation, seriesId),
                )
            }
        }
    } catch (failure: Exception) {
        XtreamSeriesDetailsResult.Failed(failure.toSafeReason())
    }

    /**
     * Account check, categories, catalogue lists, then samples of short EPG and series details
     * and the XMLTV probe. With a [stage], categories and items are staged on the way, and so are
     * the sampled channels' programmes and the sampled series' seasons and episodes.
     */
    internal suspend fun discover(
        access: XtreamAccessMaterial,
        stage: StageContext?,
        observer: XtreamCatalogueObserver,
        progress: SourceProgressSink,
    ): XtreamCapabilityReport {
        progress.emit(SourceProgress(SourceProgressStage.CONNECTING))
        // The account check is the only call without an action name. Its parser also gets the
        // current time in epoch seconds.
        val account = requiredApi(access, null, emptyMap()) { input, job ->
            XtreamCatalogueParser.account(input, job, System.currentTimeMillis() / 1_000)
        }
        progress.emit(SourceProgress(SourceProgressStage.AUTHENTICATING))
        // Any state other than ACTIVE stops discovery before categories are fetched. It is
        // reported as an unavailable credential.
        if (account != XtreamAccountState.ACTIVE) {
            throw XtreamAdapterException(RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE)
        }
        progress.emit(SourceProgress(SourceProgressStage.DISCOVERING))
        // These maps keep insertion order, which later becomes each category's sort order.
        // categoryKey and mediaCategories test provider ids against their keys.
        val liveCategories = LinkedHashMap<String, XtreamCategoryRecord>()
        val vodCategories = LinkedHashMap<String, XtreamCategoryRecord>()
        val seriesCategories = LinkedHashMap<String, XtreamCategoryRecord>()
        // Live categories are required. VOD and series categories are optional: if the panel lacks
        // those endpoints, the map simply stays empty.
        requiredApi(access, "get_live_categories", emptyMap(), categoriesLoader(liveCategories, LiveCategoryForwarder(observer)))
        optionalApi(access, "get_vod_categories", emptyMap(), categoriesLoader(vodCategories, vodCategoryRef(observer)))
        optionalApi(access, "get_series_categories", emptyMap(), categoriesLoader(seriesCategories, SeriesCategoryForwarder(observer)))
        // Categories are staged before any item list is fetched, so each item's category row
        // exists when its batch arrives. This happens only when a stage is given.
        stage?.let { stageCategories(it, liveCategories, vodCategories, seriesCategories) }

        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_LIVE))
        // Passed to the live parser; when set by the end, CATCH_UP is offered.
        val catchUp = Ref.BooleanRef()
        // Filled by the live parser with the channels whose short EPG is sampled below.
        val liveSamples = ArrayList<XtreamLiveRecord>()
        val live = requiredApi(
            access,
            "get_live_streams",
            emptyMap(),
            LiveCountsParser(access, stage, observer, catchUp, liveSamples, this, liveCategories),
        )
        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_VOD))
        // A null result means the panel lacks the endpoint; the report then counts zero VOD items.
        val vod = optionalApi(access, "get_vod_streams", emptyMap(), vodCountsLoader(access, stage, observer, this, vodCategories))
        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_SERIES))
        val seriesSamples = ArrayList<XtreamSeriesRecord>()
        val series = optionalApi(
            access,
            "get_series",
            emptyMap(),
            seriesCountsLoader(access, stage, observer, seriesSamples, this, seriesCategories),
        )

        var programmes = 0
        // Each sampled channel gets one short EPG request limited to four listings. An unsupported
        // endpoint gives null and skips that channel. Otherwise the listing is staged as one batch
        // first, then each programme is reported to the observer and counted.
        liveSamples.forEach { channel ->
            optionalApi(access, "get_short_epg", mapOf("stream_id" to channel.providerId, "limit" to "4"), ShortEpgParser(channel))
                ?.also { listings -> stage?.let { stageProgrammes(it, listings) } }
                ?.forEach { programme ->
                    observer.programme(programme)
                    programmes++
                }
        }
        progress.emit(SourceProgress(SourceProgressStage.DOWNLOADING_SERIES_DETAILS))
        var seasons = 0
        var episodes = 0
        // A series with an unsupported details endpoint is skipped. For the others, the series key
        // is derived from the provider id the same way mapSeries derives it, so seasons and
        // episodes attach to that staged series row.
        seriesSamples.forEach { sample ->
            val details = optionalApi(access, "get_series_info", mapOf("series_id" to sample.providerId), DiscoverSeriesDetails())
                ?: return@forEach
            val seriesKey = stableXtreamKey("series", sample.providerId)
            details.seasons.forEach { observer.season(seriesKey, it) }
            details.episodes.forEach { observer.episode(seriesKey, it) }
            stage?.let { stageSeriesDetails(it, access, SeriesId(it.generation.sourceId, seriesKey), details) }
            seasons += details.seasons.size
            episodes += details.episodes.size
        }
        // A Failure result does not throw here; it only leaves XTREAM_XMLTV out of the report.
        val xmltv = access.useXmltvRequest { request -> httpClient.get(request, XmltvProbeLambda(this)) }

        // Capabilities reflect what was actually accepted, not just which endpoints answered. For
        // example, a VOD list that parses but accepts zero items leaves XTREAM_VOD out.
        val offered = buildSet {
            if (live.accepted > 0) add(SourceCapability.XTREAM_LIVE)
            if ((vod?.accepted ?: 0) > 0) add(SourceCapability.XTREAM_VOD)
            if ((series?.accepted ?: 0) > 0) add(SourceCapability.XTREAM_SERIES)
            if (programmes > 0) add(SourceCapability.XTREAM_SHORT_EPG)
            if ((xmltv as? HttpFetchResult.Success)?.value == true) add(SourceCapability.XTREAM_XMLTV)
            if (catchUp.element) add(SourceCapability.CATCH_UP)
        }
        // Rejected records are summed over the three lists, with a missing optional list counted
        // as zero.
        return XtreamCapabilityReport(
            transportSecurity = access.transportSecurity,
            capabilities = offered,
            liveCategoryCount = liveCategories.size,
            liveItemCount = live.accepted,
            vodCategoryCount = vodCategories.size,
            vodItemCount = vod?.accepted ?: 0,
            seriesCategoryCount = seriesCategories.size,
            seriesItemCount = series?.accepted ?: 0,
            sampledSeasonCount = seasons,
            sampledEpisodeCount = episodes,
            sampledProgrammeCount = programmes,
            rejectedRecordCount = live.rejected + (vod?.rejected ?: 0) + (series?.rejected ?: 0),
        )
    }

    /**
     * The channel key comes from the provider id. The group key falls back to the uncategorized
     * entry when the record's category is not in the allowed set, matching the extra group
     * stageCategories adds. The stream locator exists only inside the access material's callback
     * and is stored in the vault at once, so the row keeps only the returned reference. A null
     * container falls back to the account's output format.
     */
    internal suspend fun mapLive(
        access: XtreamAccessMaterial,
        generation: SourceGeneration,
        record: XtreamLiveRecord,
        allowedCategories: Set<String>,
    ): StagedChannel {
        val sourceId = generation.sourceId
        return StagedChannel(
            id = ChannelId(sourceId, stableXtreamKey("live", record.providerId)),
            name = record.name,
            groupId = ChannelGroupId(sourceId, categoryKey(LIVE_CATEGORY, record.categoryProviderId, allowedCategories)),
            playbackLocatorRef = access.useLiveStreamLocator(record.providerId, record.container ?: access.output) {
                locatorVault.storePlayback(generation, it)
            },
            artworkReference = storeArtwork(generation, record.artworkLocator),
            channelNumber = record.channelNumber,
            containerExtension = record.container,
            catchUpAvailable = record.catchUpAvailable,
            catchUpDays = record.catchUpDays,
        )
    }

    /**
     * Same pattern as mapLive for VOD: the key comes from the provider id, the category falls back
     * to uncategorized, the locator is stored under the generation, and a null container uses the
     * account output.
     */
    internal suspend fun mapVod(
        access: XtreamAccessMaterial,
        generation: SourceGeneration,
        record: XtreamVodRecord,
        allowedCategories: Set<String>,
    ): StagedVodItem {
        val sourceId = generation.sourceId
        return StagedVodItem(
            id = VodItemId(sourceId, stableXtreamKey("vod", record.providerId)),
            categoryId = MediaCategoryId(sourceId, MediaKind.VOD, categoryKey(VOD_CATEGORY, record.categoryProviderId, allowedCategories)),
            name = record.name,
            playbackLocatorRef = access.useVodStreamLocator(record.providerId, record.container ?: access.output) {
                locatorVault.storePlayback(generation, it)
            },
            artworkReference = storeArtwork(generation, record.artworkLocator),
            containerExtension = record.container,
            releaseYear = record.releaseYear,
            durationSeconds = record.durationSeconds,
            genre = record.genre,
            rating = record.rating,
            synopsis = record.synopsis,
        )
    }

    /**
     * The series' provider id is kept in the vault as its details locator, so details can be
     * fetched later without the id appearing in the catalogue.
     */
    internal suspend fun mapSeries(
        access: XtreamAccessMaterial,
        generation: SourceGeneration,
        record: XtreamSeriesRecord,
        allowedCategories: Set<String>,
    ): StagedSeries {
        val sourceId = generation.sourceId
        return StagedSeries(
            id = SeriesId(sourceId, stableXtreamKey("series", record.providerId)),
            categoryId = MediaCategoryId(sourceId, MediaKind.SERIES, categoryKey(SERIES_CATEGORY, record.categoryProviderId, allowedCategories)),
            name = record.name,
            detailsLocatorRef = access.useSeriesDetailsKey(record.providerId, SeriesDetailsRefLambda(this, generation)),
            artworkReference = storeArtwork(generation, record.artworkLocator),
            releaseYear = record.releaseYear,
            genre = record.genre,
            rating = record.rating,
            synopsis = record.synopsis,
        )
    }

    /**
     * Episodes find their season id by season number through getValue. An episode number with no
     * matching season throws NoSuchElementException, which toSafeReason maps to UNKNOWN.
     */
    internal suspend fun mapSeriesDetailsSnapshot(
        access: XtreamAccessMaterial,
        generation: SourceGeneration,
        seriesId: SeriesId,
        details: XtreamSeriesDetails,
    ): SeriesDetailsSnapshot {
        // The parser gives one season per number, including seasons inferred from episodes.
        val seasonIds = details.seasons.associate { season ->
            season.seasonNumber to SeasonId(seriesId, stableXtreamKey("season", season.providerId))
        }
        // Seasons are sorted by SeasonNumberOrder after mapping; episodes keep the parser's order.
        val seasons = details.seasons
            .map { StagedSeason(seasonIds.getValue(it.seasonNumber), it.seasonNumber, it.name, it.episodeCount) }
            .sortedWith(SeasonNumberOrder)
        // Each episode's locator is stored under the given generation through
        // EpisodePlaybackLambda, so the staged episode holds only a reference.
        val episodes = details.episodes.map { episode ->
            StagedEpisode(
                id = EpisodeId(seasonIds.getValue(episode.seasonNumber), stableXtreamKey("episode", episode.providerId)),
                episodeNumber = episode.episodeNumber,
                title = episode.title,
                playbackLocatorRef = access.useSeriesEpisodeLocator(
                    episode.providerId,
                    episode.container ?: access.output,
                    EpisodePlaybackLambda(this, generation),
                ),
                containerExtension = episode.container,
                durationSeconds = episode.durationSeconds,
                releaseYear = episode.releaseYear,
                rating = episode.rating,
                synopsis = episode.synopsis,
            )
        }
        return SeriesDetailsSnapshot(seriesId, seasons, episodes)
    }

    /**
     * Null when the panel does not know the action (400, 404 or 405); other failures throw.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun <T> optionalApi(
        access: XtreamAccessMaterial,
        action: String,
        parameters: Map<String, String>,
        parse: suspend (InputStream, Job) -> T,
    ): T? = when (
        val result = access.useApiRequest(action, parameters) { httpClient.get(it, OptionalApiResultLambda(parse)) }
    ) {
        is HttpFetchResult.Success -> result.value as T
        is HttpFetchResult.Failure ->
            if (result.failure.isUnsupportedEndpoint()) null
            else throw XtreamAdapterException(result.failure.toRefreshReason())
    }

    /**
     * Unlike optionalApi, any HTTP failure throws with the mapped reason, including an unsupported
     * endpoint. The body passes through requiredApiResult with the response metadata before the
     * parser reads it.
     */
    private suspend fun <T> requiredApi(
        access: XtreamAccessMaterial,
        action: String?,
        parameters: Map<String, String>,
        parse: suspend (InputStream, Job) -> T,
    ): T = when (
        val result = access.useApiRequest(action, parameters) { request ->
            httpClient.get(request) { stream, metadata ->
                stream.requiredApiResult(metadata) { input, job -> parse(input, job) }
            }
        }
    ) {
        is HttpFetchResult.Success -> result.value
        is HttpFetchResult.Failure -> throw XtreamAdapterException(result.failure.toRefreshReason())
    }

    /**
     * True when the body starts, after an optional BOM and whitespace, like an XMLTV document.
     */
    internal fun xmltvPrefix(stream: InputStream): Boolean {
        // Reads at most 1024 bytes, looping because one read may return fewer bytes than asked;
        // end of stream stops early. For example, a body of a BOM, a newline and "<tv>" trims to
        // "<tv>" and returns true.
        val buffer = ByteArray(XMLTV_PROBE_BYTES)
        var count = 0
        while (count < buffer.size) {
            val read = stream.read(buffer, count, buffer.size - count)
            if (read == -1) break
            count += read
        }
        val text = String(buffer, 0, count, Charsets.UTF_8).removePrefix("\uFEFF").trimStart()
        return text.startsWith("<?xml") || text.startsWith("<tv")
    }

    private suspend fun stageCategories(
        stage: StageContext,
        live: Map<String, XtreamCategoryRecord>,
        vod: Map<String, XtreamCategoryRecord>,
        series: Map<String, XtreamCategoryRecord>,
    ) {
        // Sort order is the position in the panel's list, with uncategorized appended last. For
        // example, live categories A and B get orders 0 and 1, and uncategorized gets 2.
        val sourceId = stage.generation.sourceId
        // Items outside the listed categories go to an uncategorized entry, staged up front so
        // every item's category row exists before the item.
        val groups = (live.values.map { it.providerId to it.name } + (UNCATEGORIZED_PROVIDER_ID to UNCATEGORIZED_NAME))
            .mapIndexed { order, (providerId, name) ->
                StagedChannelGroup(ChannelGroupId(sourceId, stableXtreamKey(LIVE_CATEGORY, providerId)), name, order)
            }
        // VOD categories come first, then series; each kind ends with its own uncategorized entry,
        // and sort orders restart at zero per kind.
        val media = mediaCategories(sourceId, MediaKind.VOD, VOD_CATEGORY, vod) +
            mediaCategories(sourceId, MediaKind.SERIES, SERIES_CATEGORY, series)
        // Rows go out in batches of at most 250, groups before media categories. For example, 600
        // groups become batches of 250, 250 and 100.
        groups.chunked(BATCH_SIZE).forEach { stage.sink.accept(SourceCatalogueBatch(stage.generation, groups = it)) }
        media.chunked(BATCH_SIZE).forEach { stage.sink.accept(SourceCatalogueBatch(stage.generation, mediaCategories = it)) }
    }

    /** Stages one sampled channel's short EPG under that staged channel. */
    private suspend fun stageProgrammes(stage: StageContext, listings: List<XtreamProgrammeRecord>) {
        // The channel id is rebuilt from the record's channel provider id the same way mapLive
        // builds it, so each programme lands under that staged channel.
        val programmes = listings.map { record ->
            val channelId = ChannelId(stage.generation.sourceId, stableXtreamKey("live", record.channelProviderId))
            StagedProgramme(
                ProgrammeId(channelId, stableXtreamKey("programme", record.providerId)),
                record.startUtc,
                record.endUtc,
                record.title,
                record.description,
            )
        }
        // An empty listing sends no batch.
        if (programmes.isNotEmpty()) stage.sink.accept(SourceCatalogueBatch(stage.generation, programmes = programmes))
    }

    /**
     * Stages one sampled series' seasons before its episodes, whose locators go into the stage's
     * generation.
     */
    private suspend fun stageSeriesDetails(
        stage: StageContext,
        access: XtreamAccessMaterial,
        seriesId: SeriesId,
        details: XtreamSeriesDetails,
    ) {
        // Season batches are sent before episode batches, so each episode's season row is staged
        // first.
        val snapshot = mapSeriesDetailsSnapshot(access, stage.generation, seriesId, details)
        snapshot.seasons.chunked(BATCH_SIZE).forEach { stage.sink.accept(SourceCatalogueBatch(stage.generation, seasons = it)) }
        snapshot.episodes.chunked(BATCH_SIZE).forEach { stage.sink.accept(SourceCatalogueBatch(stage.generation, episodes = it)) }
    }

    /**
     * A parent is kept only when it is itself a listed category of the same kind; otherwise the
     * category is staged at top level. For example, parent "9" with no category "9" gives a null
     * parent key.
     */
    private fun mediaCategories(
        sourceId: SourceId,
        kind: MediaKind,
        keyKind: String,
        categories: Map<String, XtreamCategoryRecord>,
    ): List<StagedMediaCategory> =
        (categories.values.map { Triple(it.providerId, it.name, it.parentProviderId) } +
            Triple(UNCATEGORIZED_PROVIDER_ID, UNCATEGORIZED_NAME, null))
            .mapIndexed { order, (providerId, name, parent) ->
                StagedMediaCategory(
                    id = MediaCategoryId(sourceId, kind, stableXtreamKey(keyKind, providerId)),
                    name = name,
                    parentStableKey = parent?.takeIf { it in categories }?.let { stableXtreamKey(keyKind, it) },
                    sortOrder = order,
                )
            }

    /**
     * For example, provider id "12" outside the allowed set is keyed as the uncategorized id, so
     * the item joins that kind's uncategorized entry.
     */
    private fun categoryKey(keyKind: String, providerId: String, allowed: Set<String>): String =
        stableXtreamKey(keyKind, providerId.takeIf { it in allowed } ?: UNCATEGORIZED_PROVIDER_ID)

    /**
     * A null locator gives no artwork reference. Otherwise the text is wrapped in a secret value
     * that lives only for the store call, and the vault's returned reference value is kept.
     */
    private suspend fun storeArtwork(generation: SourceGeneration, locator: String?): String? =
        locator?.let { SecretValue.fromUtf8(it).use { secret -> locatorVault.storeArtwork(generation, secret).value } }

    /**
     * Cancellation is rethrown so it still propagates through the catch blocks above. A JSON limit
     * breach maps to a too-large response, any other JSON error to invalid data, and anything
     * unrecognised to UNKNOWN.
     */
    private fun Exception.toSafeReason(): RefreshState.FailureReason = when (this) {
        is CancellationException -> throw this
        is XtreamAdapterException -> safeReason
        is VaultException -> RefreshState.FailureReason.CREDENTIAL_UNAVAILABLE
        is XtreamJsonException ->
            if (reason == XtreamJsonFailureReason.LIMIT_EXCEEDED) RefreshState.FailureReason.RESPONSE_TOO_LARGE
            else RefreshState.FailureReason.INVALID_DATA
        else -> RefreshState.FailureReason.UNKNOWN
    }

    internal companion object {
        /**
         * Upper bound on rows per staged batch for categories, seasons and episodes.
         */
        const val BATCH_SIZE = 250
        const val XMLTV_PROBE_BYTES = 1_024
        /**
         * Kind strings passed to stableXtreamKey for each category type; the same string is used
         * when staging a category and when keying its items.
         */
        const val LIVE_CATEGORY = "live-category"
        const val VOD_CATEGORY = "vod-category"
        const val SERIES_CATEGORY = "series-category"
        const val UNCATEGORIZED_NAME = "Uncategorized"
    }
}
