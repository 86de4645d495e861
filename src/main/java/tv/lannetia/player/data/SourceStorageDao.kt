package tv.lannetia.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO for source descriptors, their card generations and per-generation catalogue rows; every
 * catalogue read and write is keyed by source id plus generation, so rows of different generations
 * coexist until one is activated.
 */
@Dao
interface SourceStorageDao {
    /**
     * REPLACE deletes the conflicting row and inserts the new one, so a re-inserted source loses
     * any column the passed entity does not carry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSource(source: SourceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGeneration(generation: SourceGenerationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putLocators(values: List<PlaybackLocatorEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putGroups(values: List<ChannelGroupEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putChannels(values: List<ChannelEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putChannelAliases(values: List<ChannelAliasEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putProgrammes(values: List<ProgrammeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putVodItems(values: List<VodItemEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSourceSeries(values: List<SourceSeriesEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSourceSeasons(values: List<SourceSeasonEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putSourceEpisodes(values: List<SourceEpisodeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMediaCategories(values: List<MediaCategoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCapabilities(capabilities: List<SourceCapabilityEntity>)

    /**
     * Returns the row even while deletion is pending; callers that show or refresh a source use
     * visibleSource instead.
     */
    @Query("SELECT * FROM sources WHERE id = :sourceId")
    suspend fun source(sourceId: String): SourceEntity?

    @Query("SELECT * FROM sources WHERE id = :sourceId AND deletion_pending = 0")
    suspend fun visibleSource(sourceId: String): SourceEntity?

    @Query("SELECT id FROM sources WHERE deletion_pending = 1 ORDER BY created_at, id")
    suspend fun pendingDeletionSourceIds(): List<String>

    /**
     * Null when that generation was never staged for the source or has been deleted.
     */
    @Query("SELECT * FROM source_card_generations WHERE source_id = :sourceId AND generation = :generation")
    suspend fun generation(sourceId: String, generation: Long): SourceGenerationEntity?

    @Query(
        "UPDATE sources SET display_name = :displayName, source_type = :sourceType, credential_ref = :credentialRef, transport_security = :transportSecurity, updated_at = strftime('%s','now') WHERE id = :sourceId AND deletion_pending = 0"
    )
    /**
     * Returns the number of rows changed: 0 means the source is missing or pending deletion, and
     * nothing was written.
     */
    suspend fun updateDescriptor(sourceId: String, displayName: String, sourceType: String, credentialRef: String?, transportSecurity: String): Int

    /**
     * Clears the last error along with the state change; generation is bound but not used by the
     * statement.
     */
    @Query("UPDATE sources SET refresh_state = :refreshState, last_error_code = NULL, last_error_message = NULL, updated_at = strftime('%s','now') WHERE id = :sourceId AND deletion_pending = 0")
    suspend fun updateStagingState(sourceId: String, generation: Long, refreshState: String): Int

    @Query(
        "UPDATE sources SET active_generation = :generation, refresh_state = :refreshState, updated_at = strftime('%s','now') WHERE id = :sourceId AND deletion_pending = 0"
    )
    /**
     * Switching active_generation is the step that makes a staged generation visible to readers
     * joining on sources.active_generation; 0 rows means the source was absent or pending
     * deletion.
     */
    suspend fun activate(sourceId: String, generation: Long, refreshState: String): Int

    /**
     * Removes only the generation record; catalogue rows tagged with that generation are not
     * touched by this statement.
     */
    @Query("DELETE FROM source_card_generations WHERE source_id = :sourceId AND generation = :generation")
    suspend fun deleteGeneration(sourceId: String, generation: Long)

    /**
     * Counts rows already live as well as those staged, so the result is the size of the
     * generation as it will look once activated.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE source_id = :sourceId AND source_generation = :generation AND card_availability IN ('available','staged')")
    suspend fun stagedChannelCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM channel_groups WHERE source_id = :sourceId AND source_generation = :generation AND card_availability IN ('available','staged')")
    suspend fun stagedGroupCount(sourceId: String, generation: Long): Int

    /**
     * The join keeps the alias, its channel and the generation together, so an alias left over
     * from another generation cannot resolve; LIMIT 1 picks an arbitrary match when several
     * channels share an alias hash.
     */
    @Query(
        "SELECT channels.id FROM channel_aliases JOIN channels ON channels.source_id = channel_aliases.source_id AND channels.source_generation = channel_aliases.source_generation AND channels.id = channel_aliases.channel_id WHERE channel_aliases.source_id = :sourceId AND channel_aliases.source_generation = :generation AND channel_aliases.alias_kind = :aliasKind AND channel_aliases.alias_value_hash = :aliasHash AND channels.card_availability IN ('available','staged') LIMIT 1"
    )
    suspend fun stagedChannelId(sourceId: String, generation: Long, aliasKind: String, aliasHash: String): String?

    @Query("SELECT COUNT(*) FROM vod_items WHERE source_id = :sourceId AND source_generation = :generation AND card_availability IN ('available','staged')")
    suspend fun stagedVodCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM source_series WHERE source_id = :sourceId AND source_generation = :generation AND card_availability IN ('available','staged')")
    suspend fun stagedSeriesCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM media_categories WHERE source_id = :sourceId AND source_generation = :generation AND card_availability IN ('available','staged')")
    suspend fun stagedMediaCategoryCount(sourceId: String, generation: Long): Int

    /**
     * Rows already in the current generation keep their expiry and artwork data; rows from any
     * other generation have them reset so artwork is checked again. All touched rows become staged
     * and inactive.
     */
    @Query(
        "UPDATE channel_aliases SET card_generation = :nextGeneration, window_expired_at = CASE WHEN card_generation = :generation THEN window_expired_at ELSE NULL END, artwork_reference_checked = CASE WHEN card_generation = :generation THEN artwork_reference_checked ELSE 0 END, artwork_reference = CASE WHEN card_generation = :generation THEN artwork_reference ELSE NULL END, card_availability = 'staged', card_active = 0 WHERE source_id = :sourceId AND source_generation = :generation"
    )
    /**
     * refreshState is bound but not used by the statement; the return value is the number of alias
     * rows moved.
     */
    suspend fun claimStaging(sourceId: String, generation: Long, nextGeneration: Long, refreshState: String): Int

    @Query(
        "UPDATE sources SET refresh_state = :refreshState, last_error_code = NULL, last_error_message = NULL WHERE id = :sourceId AND deletion_pending = 0"
    )
    suspend fun clearStaging(sourceId: String, generation: Long, refreshState: String): Int

    /**
     * Writes artwork only into staged rows of a generation newer than the channel's current one,
     * so a live channel is never overwritten; a null reference still marks the row as checked.
     */
    @Query(
        """
        UPDATE channels SET artwork_reference_checked = 1,
        artwork_reference = :artworkReference
        WHERE channels.id = :channelId AND channels.source_id = :sourceId
        AND channels.source_generation = :generation
        AND channels.card_availability = 'staged' AND :generation > channels.current_generation
    """
    )
    suspend fun fillStagedArtwork(sourceId: String, generation: Long, channelId: String, artworkReference: String?): Int

    @Query("SELECT EXISTS( SELECT 1 FROM channel_aliases WHERE channel_aliases.source_id = :sourceId AND channel_aliases.source_generation = :generation AND channel_aliases.artwork_reference_checked = 0 AND channel_aliases.artwork_reference IS NOT NULL LIMIT 1 )")
    suspend fun artworkReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM programme_search_documents WHERE source_id = :sourceId AND source_generation = :generation LIMIT 1)")
    suspend fun locatorReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM media_search_documents WHERE source_id = :sourceId AND source_generation = :generation LIMIT 1)")
    suspend fun vodArtworkReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM source_series_search_documents WHERE source_id = :sourceId AND source_generation = :generation LIMIT 1)")
    suspend fun seriesArtworkReferences(sourceId: String, generation: Long): List<String>

    /**
     * Every joined level (episode, season, series) must be active, so a hidden season hides its
     * episodes; null when no locator qualifies.
     */
    @Query("SELECT locators.locator_ref FROM sources JOIN source_episodes episodes ON episodes.source_id = sources.id AND episodes.source_generation = sources.active_generation AND episodes.card_availability = 'active' AND episodes.card_active = 1 JOIN playback_locators locators ON locators.source_id = episodes.source_id AND locators.source_generation = episodes.source_generation AND locators.locator_id = episodes.locator_id JOIN source_seasons seasons ON seasons.source_id = episodes.source_id AND seasons.source_generation = episodes.source_generation AND seasons.season_id = episodes.season_id AND seasons.card_availability = 'active' AND seasons.card_active = 1 JOIN source_series ON source_series.source_id = episodes.source_id AND source_series.source_generation = episodes.source_generation AND source_series.id = episodes.series_id AND source_series.card_availability = 'active' AND source_series.card_active = 1 WHERE sources.id = :sourceId AND sources.deletion_pending = 0 AND sources.active_generation = 0 AND episodes.series_id = :seriesId LIMIT 1")
    suspend fun activeSeriesDetailsLocator(sourceId: String, seriesId: String): String?

    @Query(
        "SELECT COUNT(*) FROM playback_locators WHERE source_id = :sourceId AND source_generation = :generation AND NOT EXISTS (SELECT 1 FROM channels WHERE channels.source_id = playback_locators.source_id AND channels.source_generation = playback_locators.source_generation AND channels.primary_locator_id = playback_locators.locator_id) AND NOT EXISTS (SELECT 1 FROM vod_items WHERE vod_items.source_id = playback_locators.source_id AND vod_items.source_generation = playback_locators.source_generation AND vod_items.primary_locator_id = playback_locators.locator_id) AND NOT EXISTS (SELECT 1 FROM source_episodes WHERE source_episodes.source_id = playback_locators.source_id AND source_episodes.source_generation = playback_locators.source_generation AND source_episodes.locator_id = playback_locators.locator_id)"
    )
    suspend fun missingLocatorCount(sourceId: String, generation: Long): Int

    @Query("UPDATE sources SET refresh_state = :state, last_error_code = NULL, last_error_message = NULL WHERE id = :sourceId")
    suspend fun updateGenerationState(sourceId: String, generation: Long, state: String): Int

    /**
     * Keeps only the active generation record; passing any other number discards the live one.
     */
    @Query("DELETE FROM source_card_generations WHERE source_id = :sourceId AND generation <> :activeGeneration")
    suspend fun deleteInactiveGenerations(sourceId: String, activeGeneration: Long)

    /**
     * Marks the source without removing it; the visible queries above then ignore it until
     * deletePendingSource runs.
     */
    @Query("UPDATE sources SET deletion_pending = 1, updated_at = strftime('%s','now') WHERE id = :sourceId")
    suspend fun markDeletionPending(sourceId: String): Int

    /**
     * Only deletes sources already marked, so a direct call cannot remove a live source.
     */
    @Query("DELETE FROM sources WHERE id = :sourceId AND deletion_pending = 1")
    suspend fun deletePendingSource(sourceId: String): Int

    @Query("DELETE FROM source_capabilities WHERE source_id = :sourceId")
    suspend fun clearCapabilities(sourceId: String)

    @Query("SELECT capability_value FROM source_capabilities WHERE source_id = :sourceId")
    suspend fun capabilities(sourceId: String): List<String>
}
