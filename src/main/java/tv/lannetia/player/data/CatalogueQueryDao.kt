/*
 * Declares suspend read queries over one source's catalogue: live categories and channels, media
 * categories, movie and series items, seasons, episodes and programme listings. Every call takes a
 * sourceId, so callers must scope each read to a single source and invoke it from a coroutine.
 * Every list query except programmes pages with limit and offset; programmes instead takes a start
 * and end window plus a limit.
 */
package tv.lannetia.player.data

interface CatalogueQueryDao {
    /**
     * Returns the source's active generation row, or null when the source has none.
     */
    suspend fun activeGeneration(sourceId: String): CatalogueGenerationRow?

    suspend fun liveCategories(
        sourceId: String,
        limit: Int,
        offset: Int,
    ): List<CatalogueCategoryRow>

    /**
     * Filters by a required groupId and a search string, whereas searchLiveChannels searches
     * without a group.
     */
    suspend fun liveChannelsInGroup(
        sourceId: String,
        groupId: String,
        search: String,
        limit: Int,
        offset: Int,
    ): List<LiveChannelRow>

    suspend fun searchLiveChannels(
        sourceId: String,
        search: String,
        limit: Int,
        offset: Int,
    ): List<LiveChannelRow>

    suspend fun mediaCategories(
        sourceId: String,
        kind: String,
        limit: Int,
        offset: Int,
    ): List<CatalogueCategoryRow>

    /**
     * categoryId is nullable here and in seriesItems, unlike the required groupId for live
     * channels.
     */
    suspend fun vodItems(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
    ): List<VodMetadataRow>

    suspend fun seriesItems(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
    ): List<SeriesMetadataRow>

    suspend fun seasons(
        sourceId: String,
        seriesId: String,
        limit: Int,
        offset: Int,
    ): List<SeasonMetadataRow>

    /**
     * seriesId is required while seasonId is nullable.
     */
    suspend fun episodes(
        sourceId: String,
        seriesId: String,
        seasonId: String?,
        limit: Int,
        offset: Int,
    ): List<EpisodeMetadataRow>

    suspend fun programmes(
        sourceId: String,
        channelId: String,
        windowStart: Long,
        windowEnd: Long,
        limit: Int,
    ): List<ProgrammeEntity>
}
