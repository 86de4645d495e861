/*
 * Room DAO for per-source live viewing state, the single application state row, and favourite
 * channels. The ensure inserts use IGNORE, so they add a row only when none exists and leave an
 * existing row untouched. The UPDATE queries change nothing when no row matches, so a caller must
 * ensure the row first for those writes to take effect.
 */
package tv.lannetia.player.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserStateDao {
    /**
     * Returns null when the source has no state row yet.
     */
    @Query("SELECT * FROM source_live_state WHERE sourceId = :sourceId LIMIT 1")
    suspend fun sourceState(sourceId: String): SourceLiveStateEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ensureSourceState(state: SourceLiveStateEntity)

    /**
     * Replaces the selected group; a null group clears it.
     */
    @Query(
        "UPDATE source_live_state SET selectedGroupId = :groupId WHERE sourceId = :sourceId"
    )
    suspend fun selectGroup(sourceId: String, groupId: String?)

    @Query("UPDATE source_live_state SET selectedChannelId = :channelId WHERE sourceId = :sourceId")
    suspend fun selectChannel(sourceId: String, channelId: String?)

    @Query("UPDATE source_live_state SET lastLogicalFocusKey = :logicalKey WHERE sourceId = :sourceId")
    suspend fun setLogicalFocusKey(sourceId: String, logicalKey: String?)

    /**
     * A null anchor clears the stored guide anchor.
     */
    @Query("UPDATE source_live_state SET guideAnchorUtc = :anchorUtc WHERE sourceId = :sourceId")
    suspend fun setGuideAnchor(sourceId: String, anchorUtc: Long?)

    @Query(
        "UPDATE source_live_state SET " +
            "lastLiveGroupId = :groupId, " +
            "lastLiveChannelId = :channelId, " +
            "lastLiveGuideAnchorUtc = :guideAnchorUtc, " +
            "lastLogicalFocusKey = :logicalFocusKey, " +
            "lastViewedAtUtc = :updatedAtUtc " +
            "WHERE sourceId = :sourceId"
    )
    /**
     * This also writes lastLogicalFocusKey, the same column that setLogicalFocusKey sets, so
     * whichever of the two runs later wins.
     */
    suspend fun saveLastLiveContext(
        sourceId: String,
        groupId: String?,
        channelId: String?,
        guideAnchorUtc: Long?,
        logicalFocusKey: String?,
        updatedAtUtc: Long,
    )

    /**
     * Clears the selection only when this source is the one selected, so removing a different
     * source leaves the current choice alone.
     */
    @Query(
        "UPDATE application_user_state SET selectedSourceId = NULL WHERE id = :id AND selectedSourceId = :sourceId"
    )
    suspend fun clearSelectedSource(sourceId: String, id: Int = ApplicationUserStateEntity.SINGLETON_ID)

    @Query("SELECT * FROM application_user_state WHERE id = :id LIMIT 1")
    suspend fun applicationState(id: Int = ApplicationUserStateEntity.SINGLETON_ID): ApplicationUserStateEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ensureApplicationState(state: ApplicationUserStateEntity)

    @Query(
        "UPDATE application_user_state SET selectedSourceId = :sourceId WHERE id = :id"
    )
    /**
     * Unlike clearSelectedSource, a null sourceId here clears the selection whatever source was
     * chosen.
     */
    suspend fun selectSource(sourceId: String?, id: Int = ApplicationUserStateEntity.SINGLETON_ID)

    /**
     * REPLACE makes re-adding a favourite idempotent but resets its createdAtUtc to the new value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putFavourite(favourite: FavouriteEntity)

    @Query("DELETE FROM favourites WHERE sourceId = :sourceId AND channelId = :channelId")
    suspend fun removeFavourite(sourceId: String, channelId: String)

    /**
     * Returns 0 when the channel is not a favourite for that source.
     */
    @Query("SELECT COUNT(*) FROM favourites WHERE sourceId = :sourceId AND channelId = :channelId")
    suspend fun favouriteCount(sourceId: String, channelId: String): Int

    /**
     * channelId breaks createdAtUtc ties so the order is stable.
     */
    @Query("SELECT channelId FROM favourites WHERE sourceId = :sourceId ORDER BY createdAtUtc ASC, channelId ASC")
    suspend fun favouriteChannelIds(sourceId: String): List<String>
}
