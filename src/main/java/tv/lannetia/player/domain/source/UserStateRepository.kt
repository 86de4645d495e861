/*
 * Declares suspend operations for user state: the current source, group and channel selection,
 * each source's last live context, favourite channels, and each source's focus key and guide
 * anchor.
 */
package tv.lannetia.player.domain.source

/**
 * User-owned state keyed by source and channel identities.
 */
interface UserStateRepository {
    suspend fun selection(): PersistedSelection

    suspend fun selectSource(sourceId: SourceId?)

    suspend fun selectGroup(groupId: ChannelGroupId?)

    suspend fun selectChannel(channelId: ChannelId?)

    suspend fun lastLiveContext(sourceId: SourceId): LastLiveContext?

    suspend fun saveLastLiveContext(context: LastLiveContext)

    /**
     * Favourites are listed per source but are set and queried by channel id alone.
     */
    suspend fun favouriteChannelIds(sourceId: SourceId): Set<ChannelId>

    suspend fun isFavourite(channelId: ChannelId): Boolean

    suspend fun setFavourite(channelId: ChannelId, favourite: Boolean)

    suspend fun setLastLogicalFocusKey(
        sourceId: SourceId,
        logicalKey: String?,
    )

    suspend fun setGuideAnchor(
        sourceId: SourceId,
        anchorUtc: Long?,
    )
}
