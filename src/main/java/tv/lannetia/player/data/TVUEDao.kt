/*
 * Serves the screens' read queries and the flat movie, series and episode writes. Every live-TV
 * query joins on sources, so it sees only the source's active generation, and only while the
 * source is not pending deletion. Generations staged through SourceStorageDao therefore stay
 * hidden here until its activate call switches activeGeneration. Movie, series and episode rows
 * live in flat tables with no source or generation columns used, so they are read and replaced
 * directly.
 */
package tv.lannetia.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TVUEDao {
    /**
     * A channel belongs to one group, so the 'all' group returns each channel once; only rows of
     * the source's active generation are included, in playlist (insertion) order.
     */
    @Query(
        "SELECT channels.* FROM channels JOIN sources ON sources.sourceId = channels.sourceId AND sources.activeGeneration = channels.generation AND sources.deletionPending = 0 WHERE channels.sourceId = :sourceId AND (:groupId = 'all' OR channels.groupId = :groupId) ORDER BY channels.rowid, channels.generation, channels.id LIMIT :limit"
    )
    /**
     * The limit defaults to 40. The list is empty when the source is missing, pending deletion, or
     * has no channel in groupId for its active generation.
     */
    suspend fun channels(sourceId: String, groupId: String, limit: Int = 40): List<ChannelEntity>

    /**
     * A null or empty category or search does not filter; search matches anywhere in the title;
     * after is the number of rows to skip.
     */
    @Query("SELECT * FROM movies WHERE (:category IS NULL OR :category = '' OR category = :category) AND (:search IS NULL OR :search = '' OR title LIKE '%' || :search || '%') ORDER BY title LIMIT :limit OFFSET :after")
    suspend fun moviePage(after: Int, category: String?, search: String?, limit: Int = 60): List<MovieEntity>

    /**
     * Uses the same filters and offset paging as moviePage. For example, after = 120 with the
     * default limit 60 returns the title-sorted rows ranked 121 to 180.
     */
    @Query("SELECT * FROM series WHERE (:category IS NULL OR :category = '' OR category = :category) AND (:search IS NULL OR :search = '' OR title LIKE '%' || :search || '%') ORDER BY title LIMIT :limit OFFSET :after")
    suspend fun seriesPage(after: Int, category: String?, search: String?, limit: Int = 60): List<SeriesEntity>

    /**
     * Orders by season and then by episode number within a season; nothing is filtered by source
     * or generation.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    suspend fun episodes(seriesId: Int): List<EpisodeEntity>

    /**
     * Groups come back in sortOrder, and name only breaks ties between equal sortOrder values.
     */
    @Query("SELECT channel_groups.* FROM channel_groups JOIN sources ON sources.sourceId = channel_groups.sourceId AND sources.activeGeneration = channel_groups.generation AND sources.deletionPending = 0 WHERE channel_groups.sourceId = :sourceId ORDER BY channel_groups.sortOrder, channel_groups.name")
    suspend fun groups(sourceId: String): List<ChannelGroupEntity>

    /**
     * The count is 0 when the source is missing or pending deletion, because the join then matches
     * no rows.
     */
    @Query("SELECT COUNT(*) FROM channels JOIN sources ON sources.sourceId = channels.sourceId AND sources.activeGeneration = channels.generation AND sources.deletionPending = 0 WHERE channels.sourceId = :sourceId")
    suspend fun channelCount(sourceId: String): Int

    /**
     * With REPLACE, a row whose key already exists is deleted and the new one inserted in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMovies(values: List<MovieEntity>)

    /**
     * Null categories are left out, but an empty-string category would still be listed.
     */
    @Query("SELECT DISTINCT category FROM movies WHERE category IS NOT NULL ORDER BY category")
    suspend fun movieCategories(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSeries(values: List<SeriesEntity>)

    @Query("SELECT DISTINCT category FROM series WHERE category IS NOT NULL ORDER BY category")
    suspend fun seriesCategories(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEpisodes(values: List<EpisodeEntity>)

    /**
     * A programme is kept when it overlaps the window, even if it starts before it or ends after
     * it. With start 1000 and end 2000, a programme from 900 to 1100 is kept, and one from 2000 to
     * 2100 is dropped. At most the 6 earliest-starting programmes are returned.
     */
    @Query("SELECT programmes.* FROM programmes JOIN sources ON sources.sourceId = programmes.sourceId AND sources.activeGeneration = programmes.generation AND sources.deletionPending = 0 WHERE programmes.sourceId = :sourceId AND programmes.channelId = :channelId AND programmes.endUtc > :start AND programmes.startUtc < :end ORDER BY programmes.startUtc LIMIT 6")
    suspend fun programmeWindow(sourceId: String, channelId: String, start: Long, end: Long): List<ProgrammeEntity>

    /**
     * Resolves the locator kind only when the given generation is the source's active one, the
     * source is not pending deletion and a channel of that generation holds the locator.
     */
    @Query("SELECT locators.locatorKind FROM channels AS requested JOIN channels AS accepted ON accepted.sourceId = requested.sourceId AND accepted.generation = :generation AND accepted.playbackLocatorRef = :locatorRef JOIN playback_locator_refs AS locators ON locators.sourceId = accepted.sourceId AND locators.generation = accepted.generation AND locators.locatorRef = accepted.playbackLocatorRef JOIN sources ON sources.sourceId = accepted.sourceId AND sources.activeGeneration = :generation AND sources.deletionPending = 0 WHERE requested.sourceId = :sourceId AND requested.generation = :generation AND requested.id = :channelId LIMIT 1")
    suspend fun activeLiveLocatorKind(sourceId: String, generation: Long, channelId: String, locatorRef: String): String?

    @Query("SELECT locators.locatorKind FROM playback_locator_refs AS locators WHERE locators.sourceId = :sourceId AND locators.locatorRef = :locatorRef AND EXISTS (SELECT 1 FROM sources WHERE sources.sourceId = :sourceId AND sources.deletionPending = 0 AND sources.activeGeneration = locators.generation) LIMIT 1")
    suspend fun activeLocatorKind(sourceId: String, locatorRef: String): String?
}
