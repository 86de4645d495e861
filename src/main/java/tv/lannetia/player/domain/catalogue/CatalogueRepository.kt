/*
 * Suspending read access to a source's catalogue: its summary, live categories and channels,
 * programmes per channel, and media categories with their VOD and series items down to seasons and
 * episodes. Every list comes back as a CataloguePage, except programmes, which return a plain
 * list.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.MediaKind
import tv.lannetia.player.domain.source.SeasonId
import tv.lannetia.player.domain.source.SeriesId
import tv.lannetia.player.domain.source.SourceId

interface CatalogueRepository {
    /**
     * The result is nullable, so callers must handle a source that has no summary.
     */
    suspend fun source(sourceId: SourceId): CatalogueSourceSummary?

    suspend fun liveCategories(sourceId: SourceId, page: PageRequest): CataloguePage<LiveCategorySummary>

    /**
     * Narrows the channels by an optional group and a search string, while the PageRequest picks
     * the page.
     */
    suspend fun liveChannels(
        sourceId: SourceId,
        groupId: ChannelGroupId?,
        search: String,
        page: PageRequest,
    ): CataloguePage<LiveChannelSummary>

    /**
     * Unlike the other lists, this is not paged; the result is anchored on anchorUtc.
     */
    suspend fun programmes(channelId: ChannelId, anchorUtc: Long): List<ProgrammeMetadataSummary>

    suspend fun mediaCategories(
        sourceId: SourceId,
        kind: MediaKind,
        page: PageRequest,
    ): CataloguePage<MediaCategorySummary>

    suspend fun vodItems(
        categoryId: MediaCategoryId,
        page: PageRequest,
    ): CataloguePage<VodMetadataSummary>

    suspend fun seriesItems(
        categoryId: MediaCategoryId,
        page: PageRequest,
    ): CataloguePage<SeriesMetadataSummary>

    suspend fun seasons(seriesId: SeriesId, page: PageRequest): CataloguePage<SeasonMetadataSummary>

    /**
     * seasonId is optional, so episodes can be requested by series alone.
     */
    suspend fun episodes(
        seriesId: SeriesId,
        seasonId: SeasonId?,
        page: PageRequest,
    ): CataloguePage<EpisodeMetadataSummary>
}
