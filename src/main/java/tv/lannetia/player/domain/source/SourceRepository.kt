/*
 * Declares the suspend-only storage contract for sources: registration, lookups, a two-step
 * deletion, refresh state, and a staging flow keyed by SourceGeneration. beginStaging returns the
 * generation that cancelStaging, secureReferences, stagedChannelId, the artwork methods,
 * markStagingReady and activate all take, while stage receives whole SourceCatalogueBatch values.
 */
package tv.lannetia.player.domain.source

interface SourceRepository {
    /**
     * credentialRef defaults to null, so a descriptor can be registered without a credential
     * reference.
     */
    suspend fun register(descriptor: SourceDescriptor, credentialRef: String? = null)

    suspend fun descriptor(sourceId: SourceId): SourceDescriptor?

    suspend fun binding(sourceId: SourceId): SourceBinding?

    suspend fun activeSeriesDetailsLocator(
        sourceId: SourceId,
        seriesId: SeriesId,
    ): ActiveSeriesDetailsLocator?

    suspend fun pendingDeletionSourceIds(): List<SourceId>

    /**
     * The receipt is nullable, and completeDelete is a separate call that takes only the source
     * id.
     */
    suspend fun prepareDelete(sourceId: SourceId): SourceDeletionReceipt?

    suspend fun completeDelete(sourceId: SourceId)

    suspend fun refreshState(sourceId: SourceId): RefreshState

    suspend fun beginStaging(sourceId: SourceId): SourceGeneration

    suspend fun cancelStaging(generation: SourceGeneration)

    suspend fun secureReferences(generation: SourceGeneration): GenerationSecureReferences

    suspend fun stage(batch: SourceCatalogueBatch)

    suspend fun stagedChannelId(generation: SourceGeneration, alias: ChannelAlias): ChannelId?

    suspend fun stagedChannelHasArtwork(generation: SourceGeneration, channelId: ChannelId): Boolean

    suspend fun fillStagedArtwork(
        generation: SourceGeneration,
        channelId: ChannelId,
        artworkReference: String,
    ): Boolean

    suspend fun markStagingReady(generation: SourceGeneration)

    suspend fun activate(generation: SourceGeneration): ActivationReceipt

    /**
     * Unlike register, credentialRef has no default here and the call reports a Boolean.
     */
    suspend fun registerNew(
        descriptor: SourceDescriptor,
        credentialRef: String?,
    ): Boolean
}
