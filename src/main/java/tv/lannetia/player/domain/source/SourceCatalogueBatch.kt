/*
 * Holds one source generation's staged catalogue records, listed by kind, and refuses construction
 * if any record belongs to another source. Every list defaults to empty, so a batch may carry only
 * some kinds.
 */
package tv.lannetia.player.domain.source

data class SourceCatalogueBatch(
    val generation: SourceGeneration,
    val groups: List<StagedChannelGroup> = emptyList(),
    val channels: List<StagedChannel> = emptyList(),
    val channelAliases: List<StagedChannelAlias> = emptyList(),
    val programmes: List<StagedProgramme> = emptyList(),
    val mediaCategories: List<StagedMediaCategory> = emptyList(),
    val vodItems: List<StagedVodItem> = emptyList(),
    val seriesItems: List<StagedSeries> = emptyList(),
    val seasons: List<StagedSeason> = emptyList(),
    val episodes: List<StagedEpisode> = emptyList(),
) {
    /**
     * Checks run in order at construction and throw IllegalArgumentException at the first failing
     * list; an empty list always passes, since all on an empty list is true.
     */
    init {
        require(groups.all { it.id.sourceId == generation.sourceId }) { "Cross-source group collision" }
        // A channel must match in both its own id and its group id, so a channel that points at
        // another source's group fails even when its id matches.
        require(channels.all { it.id.sourceId == generation.sourceId && it.groupId.sourceId == generation.sourceId }) { "Cross-source channel collision" }
        // Aliases are checked only through the channel they point to.
        require(channelAliases.all { it.channelId.sourceId == generation.sourceId }) { "Cross-source channel alias collision" }
        require(programmes.all { it.id.sourceId == generation.sourceId }) { "Cross-source programme collision" }
        require(mediaCategories.all { it.id.sourceId == generation.sourceId }) { "Cross-source media-category collision" }
        require(vodItems.all { it.id.sourceId == generation.sourceId && it.categoryId.sourceId == generation.sourceId }) { "Cross-source VOD collision" }
        require(seriesItems.all { it.id.sourceId == generation.sourceId && it.categoryId.sourceId == generation.sourceId }) { "Cross-source series collision" }
        require(seasons.all { it.id.sourceId == generation.sourceId }) { "Cross-source season collision" }
        require(episodes.all { it.id.sourceId == generation.sourceId }) { "Cross-source episode collision" }
    }
}
