/*
 * An immutable snapshot of what the screens show: the current section, import progress and errors,
 * channel groups and guide, movie and series lists with categories, search, favourites, episodes
 * and appearance settings. Defaults describe the state before any import: empty lists, the LIVE
 * section, "TVUE Default" theme, accent 0 and BALANCED mode.
 */
package tv.lannetia.player

import java.time.Instant
import tv.lannetia.player.data.ChannelGroupEntity
import tv.lannetia.player.data.EpisodeEntity
import tv.lannetia.player.data.GuideChannel
import tv.lannetia.player.data.MovieEntity
import tv.lannetia.player.data.SeriesEntity

/**
 * guideStartUtc defaults to one hour before construction, in epoch seconds; an instance built at
 * 1,000,000 gets 996,400, and copy() carries that value over rather than reading the clock again.
 */
data class TVUEUiState(
    val section: Section = Section.LIVE,
    val importing: Boolean = false,
    val importProgress: Int = 0,
    val status: String = "Preparing local library…",
    val error: String? = null,
    val groups: List<ChannelGroupEntity> = emptyList(),
    val selectedGroup: String? = null,
    val guideStartUtc: Long = Instant.now().epochSecond - 3_600,
    val guide: List<GuideChannel> = emptyList(),
    val movies: List<MovieEntity> = emptyList(),
    val series: List<SeriesEntity> = emptyList(),
    val movieCategories: List<String> = emptyList(),
    val seriesCategories: List<String> = emptyList(),
    val category: String = "",
    val search: String = "",
    val favourites: Set<String> = emptySet(),
    val episodes: List<EpisodeEntity> = emptyList(),
    val playingTitle: String = "Choose a channel",
    val themeName: String = "TVUE Default",
    val accentIndex: Int = 0,
    val presentationMode: PresentationMode = PresentationMode.BALANCED
)
