/*
 * Persists viewing state in a Room database: favourite channels, the selected source, and
 * per-source selection, guide anchor, focus key and last live context. Writes to selection or
 * per-source state run in one Room transaction that first ensures the application row and/or that
 * source's row exists, then applies the DAO update. A per-source row is ensured only after the
 * source DAO reports the source as visible; otherwise check throws IllegalStateException. Reads
 * rebuild domain IDs by pairing stored stable keys with the owning SourceId.
 */
package tv.lannetia.player.data

import androidx.room.withTransaction
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.LastLiveContext
import tv.lannetia.player.domain.source.PersistedSelection
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.UserStateRepository

class RoomUserStateRepository(
    private val database: TVUEDatabase,
    private val nowUtc: () -> Long = { System.currentTimeMillis() / 1000 },
) : UserStateRepository {
    private val dao = database.userStateDao()
    private val sourceDao = database.sourceDao()

    override suspend fun setFavourite(channelId: ChannelId, favourite: Boolean) {
        if (favourite) {
            // The row is keyed by source value and stable key; a clock reading of
            // 1_700_000_000_123 ms is stored as 1_700_000_000.
            dao.putFavourite(FavouriteEntity(channelId.sourceId.value, channelId.stableKey, nowUtc()))
        } else {
            dao.removeFavourite(channelId.sourceId.value, channelId.stableKey)
        }
    }

    // Any positive count of matching rows counts as favourite.
    override suspend fun isFavourite(channelId: ChannelId): Boolean =
        dao.favouriteCount(channelId.sourceId.value, channelId.stableKey) > 0

    override suspend fun favouriteChannelIds(sourceId: SourceId): Set<ChannelId> =
        dao.favouriteChannelIds(sourceId.value).mapTo(linkedSetOf()) { stableKey ->
            ChannelId(sourceId, stableKey)
        }

    override suspend fun selectSource(sourceId: SourceId?) {
        database.withTransaction {
            ensureApplicationState()
            // Clearing the selection with null skips the visibility check; a non-null source must
            // be visible, and ensureSourceState checks it again.
            if (sourceId != null) {
                check(sourceDao.visibleSource(sourceId.value) != null) {
                    "A source pending deletion cannot be selected"
                }
                ensureSourceState(sourceId)
            }
            dao.selectSource(sourceId?.value)
        }
    }

    override suspend fun selectGroup(groupId: ChannelGroupId?) {
        database.withTransaction {
            ensureApplicationState()
            // A group's own source takes precedence; a null group clears the group of the
            // currently selected source, and with no source selected the call returns without
            // writing.
            val sourceId = groupId?.sourceId
                ?: dao.applicationState()?.selectedSourceId?.let { SourceId.parse(it) }
                ?: return@withTransaction
            ensureSourceState(sourceId)
            dao.selectGroup(sourceId.value, groupId?.stableKey)
        }
    }

    override suspend fun selectChannel(channelId: ChannelId?) {
        database.withTransaction {
            ensureApplicationState()
            // Resolves the source the same way as selectGroup, so clearing the channel only
            // affects the selected source.
            val sourceId = channelId?.sourceId
                ?: dao.applicationState()?.selectedSourceId?.let { SourceId.parse(it) }
                ?: return@withTransaction
            ensureSourceState(sourceId)
            dao.selectChannel(sourceId.value, channelId?.stableKey)
        }
    }

    override suspend fun setGuideAnchor(sourceId: SourceId, anchorUtc: Long?) {
        database.withTransaction {
            ensureSourceState(sourceId)
            dao.setGuideAnchor(sourceId.value, anchorUtc)
        }
    }

    override suspend fun setLastLogicalFocusKey(sourceId: SourceId, logicalKey: String?) {
        // Validation runs before the transaction opens, so a bad key fails without touching the
        // database.
        requireSafeLogicalKey(logicalKey)
        database.withTransaction {
            ensureSourceState(sourceId)
            dao.setLogicalFocusKey(sourceId.value, logicalKey)
        }
    }

    override suspend fun selection(): PersistedSelection = database.withTransaction {
        // Even this read may insert the application row.
        ensureApplicationState()
        val state = dao.applicationState()
        val sourceId = state?.selectedSourceId?.let { SourceId.parse(it) }
        val sourceState = sourceId?.let { dao.sourceState(it.value) }
        PersistedSelection(
            selectedSourceId = sourceId,
            selectedGroupId = sourceState?.selectedGroupId?.let { ChannelGroupId(checkNotNull(sourceId), it) },
            selectedChannelId = sourceState?.selectedChannelId?.let { ChannelId(checkNotNull(sourceId), it) },
            guideAnchorUtc = sourceState?.guideAnchorUtc,
            lastLogicalFocusKey = sourceState?.lastLogicalFocusKey,
        )
    }

    override suspend fun saveLastLiveContext(context: LastLiveContext) {
        // Group and channel must belong to the context's source, or require throws
        // IllegalArgumentException before any write.
        require(context.groupId == null || context.groupId.sourceId == context.sourceId)
        require(context.channelId == null || context.channelId.sourceId == context.sourceId)
        requireSafeLogicalKey(context.logicalFocusKey)
        database.withTransaction {
            ensureSourceState(context.sourceId)
            dao.saveLastLiveContext(
                sourceId = context.sourceId.value,
                groupId = context.groupId?.stableKey,
                channelId = context.channelId?.stableKey,
                guideAnchorUtc = context.guideAnchorUtc,
                logicalFocusKey = context.logicalFocusKey,
                updatedAtUtc = context.updatedAtUtc,
            )
        }
    }

    override suspend fun lastLiveContext(sourceId: SourceId): LastLiveContext? {
        // Reads outside a transaction and ensures no row, so an unknown source simply returns
        // null.
        val state = dao.sourceState(sourceId.value) ?: return null
        // A source state that was never viewed has no live context yet.
        val capturedAt = state.lastViewedAtUtc ?: return null
        return LastLiveContext(
            sourceId = sourceId,
            groupId = state.lastLiveGroupId?.let { ChannelGroupId(sourceId, it) },
            channelId = state.lastLiveChannelId?.let { ChannelId(sourceId, it) },
            guideAnchorUtc = state.lastLiveGuideAnchorUtc,
            logicalFocusKey = state.lastLogicalFocusKey,
            updatedAtUtc = capturedAt,
        )
    }

    private suspend fun ensureApplicationState() {
        dao.ensureApplicationState(ApplicationUserStateEntity(selectedSourceId = null))
    }

    private suspend fun ensureSourceState(sourceId: SourceId) {
        check(sourceDao.visibleSource(sourceId.value) != null) {
            "Source state requires a visible source"
        }
        // A fresh row holds only the source value; every other column starts null.
        dao.ensureSourceState(SourceLiveStateEntity(sourceId.value, null, null, null, null, null, null, null, null))
    }

    private fun requireSafeLogicalKey(value: String?) {
        // null passes; "" or "  " fail as blank, a 257-character key fails on length, and "a\tb"
        // fails on its control character.
        require(
            value == null ||
                value.isNotBlank() &&
                value.length <= 256 &&
                value.none(Char::isISOControl),
        ) {
            "Invalid logical focus key"
        }
    }
}
