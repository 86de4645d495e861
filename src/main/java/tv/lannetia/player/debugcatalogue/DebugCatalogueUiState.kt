/*
 * Holds one immutable snapshot of the debug catalogue screen: connection state, the active
 * section, and one page each of live categories, channels, programmes, media categories, VOD
 * items, series, seasons and episodes. Each page comes with its offset, its nullable next offset
 * and the current selection. Construction rejects any list longer than its page size.
 */
package tv.lannetia.player.debugcatalogue

import tv.lannetia.player.domain.catalogue.CATALOGUE_PAGE_SIZE
import tv.lannetia.player.domain.catalogue.CatalogueSourceSummary
import tv.lannetia.player.domain.catalogue.EPG_PAGE_SIZE
import tv.lannetia.player.domain.catalogue.EpisodeMetadataSummary
import tv.lannetia.player.domain.catalogue.LiveCategorySummary
import tv.lannetia.player.domain.catalogue.LiveChannelSummary
import tv.lannetia.player.domain.catalogue.MediaCategorySummary
import tv.lannetia.player.domain.catalogue.ProgrammeMetadataSummary
import tv.lannetia.player.domain.catalogue.SeasonMetadataSummary
import tv.lannetia.player.domain.catalogue.SeriesMetadataSummary
import tv.lannetia.player.domain.catalogue.VodMetadataSummary
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.SeasonId
import tv.lannetia.player.domain.source.SeriesId

/**
 * Defaults describe a fresh screen: not connected, LIVE section, empty lists, zero offsets and
 * nothing selected. Because this is a data class, an update made with copy() builds a new instance
 * and runs the checks again.
 */
data class DebugCatalogueUiState(
    val sourceState: DebugSourceState = DebugSourceState.NotConnected,
    val source: CatalogueSourceSummary? = null,
    val section: DebugCatalogueSection = DebugCatalogueSection.LIVE,
    val liveCategories: List<LiveCategorySummary> = emptyList(),
    val liveCategoryOffset: Int = 0,
    val liveCategoryNextOffset: Int? = null,
    val selectedLiveCategory: ChannelGroupId? = null,
    val liveChannels: List<LiveChannelSummary> = emptyList(),
    val liveSearch: String = "",
    val liveOffset: Int = 0,
    val liveNextOffset: Int? = null,
    val selectedLiveChannel: ChannelId? = null,
    val programmes: List<ProgrammeMetadataSummary> = emptyList(),
    val guideAnchorUtc: Long = 0L,
    val mediaCategories: List<MediaCategorySummary> = emptyList(),
    val mediaCategoryOffset: Int = 0,
    val mediaCategoryNextOffset: Int? = null,
    val selectedMediaCategory: MediaCategoryId? = null,
    val vodItems: List<VodMetadataSummary> = emptyList(),
    val seriesItems: List<SeriesMetadataSummary> = emptyList(),
    val selectedSeries: SeriesId? = null,
    val seasons: List<SeasonMetadataSummary> = emptyList(),
    val selectedSeason: SeasonId? = null,
    val episodes: List<EpisodeMetadataSummary> = emptyList(),
    val mediaOffset: Int = 0,
    val mediaNextOffset: Int? = null,
    val loadingDetail: Boolean = false,
    val message: String? = null,
) {
    /**
     * Runs on every construction, including copy(). An oversized list throws
     * IllegalArgumentException, so callers must trim results to one page before building state.
     */
    init {
        // A list of exactly CATALOGUE_PAGE_SIZE items passes and one more item fails. Empty lists
        // always pass.
        require(liveCategories.size <= CATALOGUE_PAGE_SIZE)
        require(mediaCategories.size <= CATALOGUE_PAGE_SIZE)
        require(liveChannels.size <= CATALOGUE_PAGE_SIZE)
        require(vodItems.size <= CATALOGUE_PAGE_SIZE)
        require(seriesItems.size <= CATALOGUE_PAGE_SIZE)
        require(seasons.size <= CATALOGUE_PAGE_SIZE)
        require(episodes.size <= CATALOGUE_PAGE_SIZE)
        // Programmes are capped by EPG_PAGE_SIZE rather than the catalogue page size.
        require(programmes.size <= EPG_PAGE_SIZE)
    }
}
