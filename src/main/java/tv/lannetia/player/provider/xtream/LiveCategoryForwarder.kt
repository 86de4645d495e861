/*
 * Wraps an observer so that each parsed live category can be passed on as a plain function.
 */
package tv.lannetia.player.provider.xtream

internal class LiveCategoryForwarder(
    private val observer: XtreamCatalogueObserver
) : (XtreamCategoryRecord) -> Unit {
    override fun invoke(category: XtreamCategoryRecord) {
        observer.liveCategory(category)
    }
}
