/*
 * Pairs a series' season records with its episode records in one value.
 */
package tv.lannetia.player.provider.xtream

data class XtreamSeriesDetails(
    val seasons: List<XtreamSeasonRecord>,
    val episodes: List<XtreamEpisodeRecord>,
)
