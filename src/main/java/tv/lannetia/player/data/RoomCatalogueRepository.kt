/*
 * Turns catalogue rows read through the database's catalogue DAO into domain summaries for
 * sources, live categories and channels, media categories, VOD, series, seasons, episodes and
 * guide programmes. Each paged method asks the DAO for a page plus one lookahead row, then toPage
 * trims the list, works out the next offset and runs the caller's mapper on the kept rows. Row
 * text passes through safeText, safeTextOrEmpty or safeOptionalText, which trim, cap and reject
 * control characters or link- and credential-like content. Most mappers also require each row's
 * source (and series or channel key) to match the request, so a stray row throws and fails the
 * whole call.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.catalogue.CataloguePage
import tv.lannetia.player.domain.catalogue.CatalogueRepository
import tv.lannetia.player.domain.catalogue.CatalogueSourceSummary
import tv.lannetia.player.domain.catalogue.EpisodeMetadataSummary
import tv.lannetia.player.domain.catalogue.LiveCategorySummary
import tv.lannetia.player.domain.catalogue.LiveChannelSummary
import tv.lannetia.player.domain.catalogue.MediaCategorySummary
import tv.lannetia.player.domain.catalogue.PageRequest
import tv.lannetia.player.domain.catalogue.ProgrammeMetadataSummary
import tv.lannetia.player.domain.catalogue.SeasonMetadataSummary
import tv.lannetia.player.domain.catalogue.SeriesMetadataSummary
import tv.lannetia.player.domain.catalogue.VodMetadataSummary
import tv.lannetia.player.domain.playback.LiveStreamFormat
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.EpisodeId
import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.MediaKind
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.ProgrammeId
import tv.lannetia.player.domain.source.SeasonId
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.VodItemId

/**
 * Read-only Room-backed catalogue repository. Search is bounded and literal after LIKE
 * escaping; each page fetches one extra row to tell whether more rows follow.
 */
class RoomCatalogueRepository(
    database: TVUEDatabase,
    private val sources: SourceRepository,
) : CatalogueRepository {
    /**
     * The DAO is taken once at construction and every method below reads through it.
     */
    private val queries = database.catalogueDao()

    /**
     * Returns null when the descriptor is missing, when no generation is active, or when the
     * descriptor has no transport security; that last `?: return null` leaves the function before
     * the summary is built.
     */
    override suspend fun source(sourceId: SourceId): CatalogueSourceSummary? {
        val descriptor = sources.descriptor(sourceId) ?: return null
        val activation = queries.activeGeneration(sourceId.value) ?: return null
        return CatalogueSourceSummary(
            sourceId = sourceId,
            displayName = safeText(descriptor.displayName, 120),
            transportSecurity = descriptor.transportSecurity ?: return null,
            capabilities = descriptor.capabilities,
            generation = SourceGeneration(sourceId, activation.generation),
            refreshedAtUtc = activation.createdAtUtc,
        )
    }

    /**
     * Rows are not checked against the source here; ids are built from the requested sourceId.
     */
    override suspend fun liveCategories(sourceId: SourceId, page: PageRequest): CataloguePage<LiveCategorySummary> {
        val rows = queries.liveCategories(sourceId.value, page.fetchSize, page.offset)
        return rows.toPage(page) { row -> LiveCategorySummary(ChannelGroupId(sourceId, row.id), safeText(row.name, 256)) }
    }

    override suspend fun liveChannels(
        sourceId: SourceId,
        groupId: ChannelGroupId?,
        search: String,
        page: PageRequest,
    ): CataloguePage<LiveChannelSummary> {
        // Rejecting a foreign group before querying keeps its stableKey from being looked up under
        // the wrong source.
        require(groupId == null || groupId.sourceId == sourceId) { "Live category belongs to another source" }
        // Trimmed, capped at 80 characters and escaped so that %, _ and backslash match literally.
        val query = safeSearch(search)
        val rows =
            if (groupId == null) {
                queries.searchLiveChannels(sourceId.value, query, page.fetchSize, page.offset)
            } else {
                queries.liveChannelsInGroup(sourceId.value, groupId.stableKey, query, page.fetchSize, page.offset)
            }
        // Any row from another source throws IllegalArgumentException, so one bad row fails the
        // whole page.
        return rows.toPage(page) { row ->
            require(row.sourceId == sourceId.value) { "Cross-source Live row" }
            // channelNumber becomes null when blank or rejected, and containerHint when it fails
            // the container pattern, while formatHint is worked out from the raw extension.
            LiveChannelSummary(
                id = ChannelId(sourceId, row.id),
                generation = SourceGeneration(sourceId, row.generation),
                groupId = ChannelGroupId(sourceId, row.groupId),
                name = safeText(row.name, 256),
                channelNumber = row.channelNumber?.let { safeOptionalText(it, 32) },
                playbackLocatorRef = PlaybackLocatorRef.parse(row.playbackLocatorRef),
                formatHint = toLiveFormat(row.containerExtension),
                containerHint = row.containerExtension?.let(::safeContainer),
                artworkAvailable = row.artworkAvailable,
                favourite = row.favourite,
                catchUpAvailable = row.catchUpAvailable,
                catchUpDays = row.catchUpDays,
            )
        }
    }

    override suspend fun mediaCategories(
        sourceId: SourceId,
        kind: MediaKind,
        page: PageRequest,
    ): CataloguePage<MediaCategorySummary> {
        // The kind reaches the DAO as its enum name.
        val rows = queries.mediaCategories(sourceId.value, kind.name, page.fetchSize, page.offset)
        return rows.toPage(page) { row -> MediaCategorySummary(MediaCategoryId(sourceId, kind, row.id), safeText(row.name, 256)) }
    }

    override suspend fun vodItems(categoryId: MediaCategoryId, page: PageRequest): CataloguePage<VodMetadataSummary> {
        // A SERIES category throws here before any query runs.
        require(categoryId.kind == MediaKind.VOD)
        val rows = queries.vodItems(categoryId.sourceId.value, categoryId.stableKey, page.fetchSize, page.offset)
        return rows.toPage(page) { row ->
            require(row.sourceId == categoryId.sourceId.value)
            // Genre and rating become null when blank or rejected; a blank synopsis becomes "",
            // but a non-blank one holding, say, a URL becomes "Unavailable metadata".
            VodMetadataSummary(
                VodItemId(categoryId.sourceId, row.id),
                categoryId,
                safeText(row.name, 256),
                row.releaseYear,
                row.durationSeconds,
                row.genre?.let { safeOptionalText(it, 256) },
                row.rating?.let { safeOptionalText(it, 64) },
                safeTextOrEmpty(row.synopsis, 4096),
                artworkAvailable = row.artworkAvailable,
            )
        }
    }

    override suspend fun seriesItems(categoryId: MediaCategoryId, page: PageRequest): CataloguePage<SeriesMetadataSummary> {
        // Mirrors vodItems: only SERIES categories are accepted.
        require(categoryId.kind == MediaKind.SERIES)
        val rows = queries.seriesItems(categoryId.sourceId.value, categoryId.stableKey, page.fetchSize, page.offset)
        return rows.toPage(page) { row ->
            require(row.sourceId == categoryId.sourceId.value)
            SeriesMetadataSummary(
                SeriesId(categoryId.sourceId, row.id),
                categoryId,
                safeText(row.name, 256),
                row.releaseYear,
                row.genre?.let { safeOptionalText(it, 256) },
                row.rating?.let { safeOptionalText(it, 64) },
                safeTextOrEmpty(row.synopsis, 4096),
                row.artworkAvailable,
            )
        }
    }

    override suspend fun seasons(seriesId: SeriesId, page: PageRequest): CataloguePage<SeasonMetadataSummary> {
        val rows = queries.seasons(seriesId.sourceId.value, seriesId.stableKey, page.fetchSize, page.offset)
        return rows.toPage(page) { row ->
            require(row.sourceId == seriesId.sourceId.value && row.seriesId == seriesId.stableKey)
            SeasonMetadataSummary(SeasonId(seriesId, row.id), row.seasonNumber, safeText(row.name, 256), row.episodeCount)
        }
    }

    override suspend fun episodes(seriesId: SeriesId, seasonId: SeasonId?, page: PageRequest): CataloguePage<EpisodeMetadataSummary> {
        // A season from another series throws; a null season passes a null key through to the DAO.
        require(seasonId == null || seasonId.seriesId == seriesId)
        val rows = queries.episodes(seriesId.sourceId.value, seriesId.stableKey, seasonId?.stableKey, page.fetchSize, page.offset)
        return rows.toPage(page) { row ->
            require(row.sourceId == seriesId.sourceId.value && row.seriesId == seriesId.stableKey)
            EpisodeMetadataSummary(
                EpisodeId(SeasonId(seriesId, row.seasonId), row.id),
                row.episodeNumber,
                safeText(row.title, 512),
                row.durationSeconds,
                row.releaseYear,
                row.rating?.let { safeOptionalText(it, 64) },
                safeTextOrEmpty(row.synopsis, 4096),
            )
        }
    }

    /**
     * Not paged: the DAO is given a fixed limit of 24 and no lookahead row, so callers cannot tell
     * whether more programmes fall in the window.
     */
    override suspend fun programmes(channelId: ChannelId, anchorUtc: Long): List<ProgrammeMetadataSummary> =
        queries.programmes(
            channelId.sourceId.value,
            channelId.stableKey,
            anchorUtc - GUIDE_WINDOW_SECONDS,
            anchorUtc + GUIDE_WINDOW_SECONDS,
            24,
        ).map { row ->
            require(row.sourceId == channelId.sourceId.value && row.channelId == channelId.stableKey)
            // The language is capped at 35 characters, the other optional fields at 64 to 256.
            ProgrammeMetadataSummary(
                ProgrammeId(channelId, row.id),
                row.startUtc,
                row.endUtc,
                safeText(row.title, 512),
                safeTextOrEmpty(row.description, 4096),
                row.category?.let { safeOptionalText(it, 256) },
                row.episodeNumber?.let { safeOptionalText(it, 128) },
                row.rating?.let { safeOptionalText(it, 64) },
                row.language?.let { safeOptionalText(it, 35) },
            )
        }

    // One row beyond the page size signals that another page exists.
    private val PageRequest.fetchSize: Int
        get() = size + 1

    /**
     * With size 20 and offset 40, 21 rows give hasMore true, 20 mapped items and next offset 60;
     * 20 or fewer rows, or none, give a null next offset. The mapper never sees the lookahead row.
     */
    private fun <R, T> List<R>.toPage(request: PageRequest, mapper: (R) -> T): CataloguePage<T> {
        val hasMore = size > request.size
        val items = take(request.size).map(mapper)
        return CataloguePage(items, request.offset, if (hasMore) request.offset + request.size else null)
    }

    /**
     * Backslashes are escaped first so the escapes added for % and _ are not doubled: "50%_off"
     * becomes "50\%\_off". Trimming before take keeps leading spaces from using up the
     * 80-character limit.
     */
    private fun safeSearch(search: String): String =
        search.trim().take(MAX_SEARCH_LENGTH).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * Required fields are never null; rejected or blank text becomes the fixed placeholder.
     */
    private fun safeText(text: String, limit: Int): String =
        safeOptionalText(text, limit) ?: "Unavailable metadata"

    /**
     * Keeps blank text apart from rejected text: only blank input becomes "".
     */
    private fun safeTextOrEmpty(text: String, limit: Int): String =
        if (text.isBlank()) "" else safeText(text, limit)

    /**
     * The text is trimmed, then cut to the limit, and the checks run on the cut text only; null
     * means blank, containing a control character, or matching UNSAFE_METADATA.
     */
    private fun safeOptionalText(text: String, limit: Int): String? {
        val trimmed = text.trim().take(limit)
        return trimmed.takeIf {
            it.isNotBlank() && it.none(Char::isISOControl) && !UNSAFE_METADATA.containsMatchIn(it)
        }
    }

    /**
     * Lowercased before matching, so "MP4" gives "mp4", while "m3u8?x" or anything over 16
     * characters gives null.
     */
    private fun safeContainer(container: String): String? =
        container.lowercase().takeIf { it.matches(Regex("[a-z0-9_-]{1,16}")) }

    /**
     * Null or empty gives AUTO; the listed names map to MPEG_TS or HLS; any other value, such as
     * "mp4" or " ts" (no trimming), gives PROGRESSIVE.
     */
    private fun toLiveFormat(format: String?): LiveStreamFormat =
        when (format?.lowercase()) {
            "ts", "mpegts", "mpeg_ts" -> LiveStreamFormat.MPEG_TS
            "hls", "m3u8" -> LiveStreamFormat.HLS
            null, "" -> LiveStreamFormat.AUTO
            else -> LiveStreamFormat.PROGRESSIVE
        }

    private companion object {
        const val MAX_SEARCH_LENGTH = 80
        /**
         * 43200 seconds, applied to epoch-second anchors, so the guide query spans
         * anchorUtc ± 12 hours; with anchorUtc 1_000_000 it asks for rows between 956_800 and
         * 1_043_200, capped at 24 rows.
         */
        const val GUIDE_WINDOW_SECONDS = 43200L
        val UNSAFE_METADATA =
            Regex("(?i)(?:https?://|www\\.|(?:password|passwd|user(?:name)?|token|authorization|cookie|secret)\\s*[:=])")
    }
}
