package tv.lannetia.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * General read DAO for channels, VOD, series and guide data used by the player screens.
 */
@Dao
interface TVUEDao {
    /**
     * The LEFT JOIN plus GROUP BY lets the 'all' group return each channel once even when it
     * belongs to several groups; rows of every generation for the source are included.
     */
    @Query(
        "SELECT channels.* FROM channels LEFT JOIN channel_group_members ON channel_group_members.source_id = channels.source_id AND channel_group_members.source_generation = channels.source_generation AND channel_group_members.channel_id = channels.id WHERE channels.source_id = :sourceId AND (:groupId = 'all' OR channel_group_members.group_id = :groupId) GROUP BY channels.source_id, channels.source_generation, channels.id ORDER BY channels.display_order, channels.source_generation, channels.id LIMIT :limit"
    )
    suspend fun channels(sourceId: String, groupId: String, limit: Int = 40): List<ChannelEntity>

    /**
     * after and category are not bound in the query; search is compared with LIKE as given, so
     * callers must add their own % wildcards.
     */
    @Query("SELECT * FROM movies WHERE :search = '' OR title LIKE :search OR search_title LIKE :search ORDER BY title LIMIT :limit")
    suspend fun moviePage(after: Int, category: String, search: String, limit: Int = 60): List<MovieEntity>

    @Query("SELECT * FROM series WHERE :search = '' OR title LIKE :search OR search_title LIKE :search ORDER BY title LIMIT :limit")
    suspend fun seriesPage(after: Int, category: String, search: String, limit: Int = 60): List<SeriesEntity>

    @Query("SELECT * FROM episodes WHERE series_id = :seriesId ORDER BY episode_number")
    suspend fun episodes(seriesId: Int): List<EpisodeEntity>

    @Query("SELECT * FROM channel_groups WHERE source_id = :sourceId ORDER BY display_order, title")
    suspend fun groups(sourceId: String): List<ChannelGroupEntity>

    @Query("SELECT COUNT(*) FROM channels WHERE source_id = :sourceId")
    suspend fun channelCount(sourceId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMovies(values: List<MovieEntity>)

    @Query("SELECT DISTINCT category FROM movies WHERE category IS NOT NULL ORDER BY category")
    suspend fun movieCategories(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSeries(values: List<SeriesEntity>)

    @Query("SELECT DISTINCT category FROM series WHERE category IS NOT NULL ORDER BY category")
    suspend fun seriesCategories(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putEpisodes(values: List<EpisodeEntity>)

    /**
     * Overlap test: a programme is kept when it ends after start and begins before end, so one
     * running across either edge is included; at most six rows.
     */
    @Query("SELECT * FROM programmes WHERE source_id = :sourceId AND channel_tvg_id = :channelId AND stop_at > :start AND start_at < :end ORDER BY start_at LIMIT 6")
    suspend fun programmeWindow(sourceId: String, channelId: String, start: Long, end: Long): List<ProgrammeEntity>

    /**
     * Resolves the locator kind only when the channel holding that locator is active, current in
     * the given generation and not removed from the catalogue.
     */
    @Query("SELECT locators.kind FROM channels AS requested JOIN channels AS accepted ON accepted.source_id = requested.source_id AND accepted.source_generation = :generation AND accepted.primary_locator_id = :locatorRef JOIN playback_locators AS locators ON locators.source_id = accepted.source_id AND locators.source_generation = accepted.source_generation AND locators.locator_id = accepted.primary_locator_id WHERE requested.source_id = :sourceId AND requested.source_generation = :generation AND requested.id = :channelId AND accepted.current_generation = :generation AND accepted.card_active = 1 AND accepted.card_availability = 'active' AND accepted.catalogue_status <> 'removed' LIMIT 1")
    suspend fun activeLiveLocatorKind(sourceId: String, generation: Long, channelId: String, locatorRef: String): String?

    @Query("SELECT locators.kind FROM locator_observations AS observations JOIN playback_locators AS locators ON locators.source_id = observations.source_id AND locators.source_generation = observations.source_generation AND locators.locator_id = observations.locator_id WHERE observations.source_id = :sourceId AND observations.packed_locator_id = :locatorRef AND observations.remove_missed = 0 AND NOT EXISTS (SELECT 1 FROM locator_observations AS newer WHERE newer.source_id = :sourceId AND newer.locator_id = observations.locator_id AND newer.remove_missed = 0 AND newer.source_generation > observations.source_generation) AND EXISTS (SELECT 1 FROM sources WHERE sources.id = :sourceId AND sources.deletion_pending = 0 AND sources.active_generation = observations.source_generation) LIMIT 1")
    suspend fun activeLocatorKind(sourceId: String, locatorRef: String): String?
}
