/*
 * Sits between one catalogue refresh and storage. accept checks that a batch carries the expected
 * generation and that every list is within the batch limit, then hands it to persist. The artwork
 * queries reject channels whose source id differs from that generation's source. Lookups and
 * writes come in as suspend lambdas; by default no alias resolves, no channel has artwork and
 * filling reports false.
 */
package tv.lannetia.player.domain.source

class SourceBatchSink(
    private val expectedGeneration: SourceGeneration,
    private val resolveAlias: suspend (ChannelAlias) -> ChannelId? = { null },
    private val hasArtwork: suspend (ChannelId) -> Boolean = { false },
    private val fillArtwork: suspend (ChannelId, ArtworkLocatorRef) -> Boolean = { _, _ -> false },
    private val persist: suspend (SourceCatalogueBatch) -> Unit
) {
    // All checks run before persist, so a failing require throws IllegalArgumentException and
    // nothing from that batch is stored.
    suspend fun accept(batch: SourceCatalogueBatch) {
        require(batch.generation == expectedGeneration) {
            "Batch does not belong to this refresh request"
        }
        // Each list in a batch may hold at most 250 entries.
        require(batch.groups.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.channels.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.channelAliases.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.programmes.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.mediaCategories.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.vodItems.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.seriesItems.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.seasons.size <= MAX_CATALOGUE_BATCH_SIZE)
        require(batch.episodes.size <= MAX_CATALOGUE_BATCH_SIZE)
        persist(batch)
    }

    // Unlike the artwork methods, alias lookup is not checked against the expected source.
    suspend fun channelIdFor(alias: ChannelAlias): ChannelId? = resolveAlias(alias)

    suspend fun channelHasArtwork(channelId: ChannelId): Boolean {
        require(channelId.sourceId == expectedGeneration.sourceId) {
            "Artwork belongs to another source"
        }
        return hasArtwork(channelId)
    }

    // Returns whatever fillArtwork reports; with the default lambda this is always false.
    suspend fun fillArtworkIfMissing(channelId: ChannelId, reference: ArtworkLocatorRef): Boolean {
        require(channelId.sourceId == expectedGeneration.sourceId) {
            "Artwork belongs to another source"
        }
        return fillArtwork(channelId, reference)
    }
}
