/*
 * Defines the callback surface for catalogue records. An implementer overrides only the kinds it
 * needs and ignores the rest. NONE serves callers that want every record dropped.
 */
package tv.lannetia.player.provider.xtream

/**
    Receives the catalogue records produced by the importer. Every callback defaults to a no-op.
**/
public interface XtreamCatalogueObserver {
    public fun live(value: XtreamLiveRecord) {}
    public fun vod(value: XtreamVodRecord) {}
    public fun series(value: XtreamSeriesRecord) {}
    /**
     * Seasons and episodes arrive with their series' stable key as a separate argument, so a
     * receiver must link them to the series itself.
     */
    public fun season(seriesStableKey: String, value: XtreamSeasonRecord) {}
    public fun episode(seriesStableKey: String, value: XtreamEpisodeRecord) {}
    public fun programme(value: XtreamProgrammeRecord) {}
    public fun liveCategory(value: XtreamCategoryRecord) {}
    public fun vodCategory(value: XtreamCategoryRecord) {}
    public fun seriesCategory(value: XtreamCategoryRecord) {}

    public companion object {
        /**
         * Shared stateless instance that overrides nothing.
         */
        public val NONE: XtreamCatalogueObserver = object : XtreamCatalogueObserver {}
    }
}
