package tv.lannetia.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO for source descriptors, their generations and per-generation catalogue rows; every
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
    @Query("SELECT * FROM sources WHERE sourceId = :sourceId")
    suspend fun source(sourceId: String): SourceEntity?

    @Query("SELECT * FROM sources WHERE sourceId = :sourceId AND deletionPending = 0")
    suspend fun visibleSource(sourceId: String): SourceEntity?

    @Query("SELECT sourceId FROM sources WHERE deletionPending = 1 ORDER BY sourceId")
    suspend fun pendingDeletionSourceIds(): List<String>

    /**
     * Null when that generation was never staged for the source or has been deleted.
     */
    @Query("SELECT * FROM source_generations WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun generation(sourceId: String, generation: Long): SourceGenerationEntity?

    @Query(
        "UPDATE sources SET displayName = :displayName, sourceType = :sourceType, credentialRef = :credentialRef, transportSecurity = :transportSecurity WHERE sourceId = :sourceId AND deletionPending = 0"
    )
    /**
     * Returns the number of rows changed: 0 means the source is missing or pending deletion, and
     * nothing was written.
     */
    suspend fun updateDescriptor(sourceId: String, displayName: String, sourceType: String, credentialRef: String?, transportSecurity: String?): Int

    /**
     * Changes the state only while generation is the source's staging generation.
     */
    @Query("UPDATE sources SET refreshState = :refreshState WHERE sourceId = :sourceId AND stagingGeneration = :generation AND deletionPending = 0")
    suspend fun updateStagingState(sourceId: String, generation: Long, refreshState: String): Int

    @Query(
        "UPDATE sources SET activeGeneration = :generation, stagingGeneration = NULL, refreshState = :refreshState WHERE sourceId = :sourceId AND deletionPending = 0"
    )
    /**
     * Switching activeGeneration (and closing the staging pointer) is the step that makes a staged
     * generation visible to readers joining on sources.activeGeneration; 0 rows means the source
     * was absent or pending deletion.
     */
    suspend fun activate(sourceId: String, generation: Long, refreshState: String): Int

    /**
     * Removes the generation record; the foreign keys cascade the delete to every catalogue row of
     * that generation.
     */
    @Query("DELETE FROM source_generations WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun deleteGeneration(sourceId: String, generation: Long)

    /**
     * Counts the rows of that generation, so the result is the size of the generation as it will
     * look once activated.
     */
    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun stagedChannelCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM channel_groups WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun stagedGroupCount(sourceId: String, generation: Long): Int

    /**
     * The join keeps the alias, its channel and the generation together, so an alias left over
     * from another generation cannot resolve; LIMIT 1 picks an arbitrary match when several
     * channels share an alias hash.
     */
    @Query(
        "SELECT channels.id FROM channel_aliases JOIN channels ON channels.sourceId = channel_aliases.sourceId AND channels.generation = channel_aliases.generation AND channels.id = channel_aliases.channelId WHERE channel_aliases.sourceId = :sourceId AND channel_aliases.generation = :generation AND channel_aliases.aliasKind = :aliasKind AND channel_aliases.aliasHash = :aliasHash LIMIT 1"
    )
    suspend fun stagedChannelId(sourceId: String, generation: Long, aliasKind: String, aliasHash: String): String?

    @Query("SELECT COUNT(*) FROM vod_items WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun stagedVodCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM source_series WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun stagedSeriesCount(sourceId: String, generation: Long): Int

    @Query("SELECT COUNT(*) FROM media_categories WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun stagedMediaCategoryCount(sourceId: String, generation: Long): Int

    /**
     * Opens generation as the source's staging generation only while none is open.
     */
    @Query(
        "UPDATE sources SET stagingGeneration = :generation, nextGeneration = :nextGeneration, refreshState = :refreshState WHERE sourceId = :sourceId AND stagingGeneration IS NULL AND deletionPending = 0"
    )
    /**
     * The return value is 1 when the claim was made and 0 when a staging generation was already
     * open or the source is missing or pending deletion.
     */
    suspend fun claimStaging(sourceId: String, generation: Long, nextGeneration: Long, refreshState: String): Int

    @Query(
        "UPDATE sources SET stagingGeneration = NULL, refreshState = :refreshState WHERE sourceId = :sourceId AND stagingGeneration = :generation AND deletionPending = 0"
    )
    suspend fun clearStaging(sourceId: String, generation: Long, refreshState: String): Int

    /**
     * Writes artwork only into the channel's row of the given generation, so the rows of the live
     * generation are never overwritten.
     */
    @Query(
        """
        UPDATE channels SET
        artworkUri = :artworkReference
        WHERE channels.id = :channelId AND channels.sourceId = :sourceId
        AND channels.generation = :generation
    """
    )
    suspend fun fillStagedArtwork(sourceId: String, generation: Long, channelId: String, artworkReference: String?): Int

    /**
     * The staged channel's artwork reference; null when the channel has none or is not staged in
     * that generation.
     */
    @Query("SELECT artworkUri FROM channels WHERE sourceId = :sourceId AND generation = :generation AND id = :channelKey")
    suspend fun stagedArtworkReference(sourceId: String, generation: Long, channelKey: String): String?

    @Query("SELECT DISTINCT channels.artworkUri FROM channels WHERE channels.sourceId = :sourceId AND channels.generation = :generation AND channels.artworkUri LIKE 'art\\_%' ESCAPE '\\'")
    suspend fun artworkReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT locatorRef FROM playback_locator_refs WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun locatorReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT DISTINCT artworkUri FROM vod_items WHERE sourceId = :sourceId AND generation = :generation AND artworkUri IS NOT NULL")
    suspend fun vodArtworkReferences(sourceId: String, generation: Long): List<String>

    @Query("SELECT DISTINCT artworkUri FROM source_series WHERE sourceId = :sourceId AND generation = :generation AND artworkUri IS NOT NULL")
    suspend fun seriesArtworkReferences(sourceId: String, generation: Long): List<String>

    /**
     * The series must be in the active generation of a source not pending deletion; null when no
     * locator qualifies.
     */
    @Query("SELECT locators.locatorRef FROM sources JOIN source_series ON source_series.sourceId = sources.sourceId AND source_series.generation = sources.activeGeneration JOIN playback_locator_refs locators ON locators.sourceId = source_series.sourceId AND locators.generation = source_series.generation AND locators.locatorRef = source_series.detailsLocatorRef WHERE sources.sourceId = :sourceId AND sources.deletionPending = 0 AND source_series.id = :seriesId LIMIT 1")
    suspend fun activeSeriesDetailsLocator(sourceId: String, seriesId: String): String?

    @Query(
        "SELECT COUNT(*) FROM playback_locator_refs WHERE sourceId = :sourceId AND generation = :generation AND NOT EXISTS (SELECT 1 FROM channels WHERE channels.sourceId = playback_locator_refs.sourceId AND channels.generation = playback_locator_refs.generation AND channels.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM vod_items WHERE vod_items.sourceId = playback_locator_refs.sourceId AND vod_items.generation = playback_locator_refs.generation AND vod_items.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM source_episodes WHERE source_episodes.sourceId = playback_locator_refs.sourceId AND source_episodes.generation = playback_locator_refs.generation AND source_episodes.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM source_series WHERE source_series.sourceId = playback_locator_refs.sourceId AND source_series.generation = playback_locator_refs.generation AND source_series.detailsLocatorRef = playback_locator_refs.locatorRef)"
    )
    suspend fun missingLocatorCount(sourceId: String, generation: Long): Int

    @Query("UPDATE source_generations SET state = :refreshState WHERE sourceId = :sourceId AND generation = :generation")
    suspend fun updateGenerationState(sourceId: String, generation: Long, refreshState: String): Int

    /**
     * Keeps only the active generation record; passing any other number discards the live one.
     */
    @Query("DELETE FROM source_generations WHERE sourceId = :sourceId AND generation <> :activeGeneration")
    suspend fun deleteInactiveGenerations(sourceId: String, activeGeneration: Long)

    /**
     * Marks the source without removing it; the visible queries above then ignore it until
     * deletePendingSource runs.
     */
    @Query("UPDATE sources SET deletionPending = 1 WHERE sourceId = :sourceId")
    suspend fun markDeletionPending(sourceId: String): Int

    /**
     * Only deletes sources already marked, so a direct call cannot remove a live source.
     */
    @Query("DELETE FROM sources WHERE sourceId = :sourceId AND deletionPending = 1")
    suspend fun deletePendingSource(sourceId: String): Int

    @Query("DELETE FROM source_capabilities WHERE sourceId = :sourceId")
    suspend fun clearCapabilities(sourceId: String)

    @Query("SELECT capability FROM source_capabilities WHERE sourceId = :sourceId")
    suspend fun capabilities(sourceId: String): List<String>
}
