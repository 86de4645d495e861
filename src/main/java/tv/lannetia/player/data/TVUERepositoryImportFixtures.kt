/*
 * Seeds the database with fixture movies and series, generates six episodes for each series, and
 * supplies a comparator that orders staged channel groups by ascending sort order.
 */
package tv.lannetia.player.data

import tv.lannetia.player.domain.source.StagedChannelGroup

internal suspend fun TVUERepository.writeFixtureRows(
    movies: List<MovieEntity>,
    series: List<SeriesEntity>,
) {
    dao.putMovies(movies)
    dao.putSeries(series)
    // Episode ids are (seriesId - 1) * 6 + number, so series 1 gets ids 1 to 6 and series 2 gets 7
    // to 12; each series fills its own block of six, so distinct series ids never share an episode
    // id.
    val episodes = series.flatMap { entry ->
        (1..6).map { number ->
            EpisodeEntity(
                id = (entry.id - 1) * 6 + number,
                seriesId = entry.id,
                seasonNumber = 1,
                episodeNumber = number,
                title = "Episode ${(entry.id - 1) * 6 + number}",
                mediaUri = "asset:///media/test-tone.wav",
            )
        }
    }
    dao.putEpisodes(episodes)
}

internal val stagedChannelGroupSortOrder = Comparator<StagedChannelGroup> { left, right ->
    compareValues(left.sortOrder, right.sortOrder)
}
