/*
 * Wraps an observer so that each parsed series category can be passed on as a plain function.
 */
package tv.lannetia.player.provider.xtream

internal class SeriesCategoryForwarder(
    private val observer: XtreamCatalogueObserver
) : (XtreamCategoryRecord) -> Unit {
    override fun invoke(category: XtreamCategoryRecord) {
        observer.seriesCategory(category)
    }
}
