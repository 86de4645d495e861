/*
 * Groups one series' staged seasons and episodes, and construction throws IllegalArgumentException
 * if any belongs to another series.
 */
package tv.lannetia.player.domain.source

data class SeriesDetailsSnapshot(
    val seriesId: SeriesId,
    val seasons: List<StagedSeason>,
    val episodes: List<StagedEpisode>,
) {
    init {
        // Empty lists pass, since `all` is true for them.
        require(seasons.all { season -> season.id.seriesId == seriesId })
        require(episodes.all { episode -> episode.id.seasonId.seriesId == seriesId })
    }
}
