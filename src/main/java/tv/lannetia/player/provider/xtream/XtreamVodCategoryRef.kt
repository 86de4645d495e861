/*
 * Wraps the observer as a callback that forwards each category to vodCategory.
 */
package tv.lannetia.player.provider.xtream

internal fun vodCategoryRef(observer: XtreamCatalogueObserver): (XtreamCategoryRecord) -> Unit =
    { category -> observer.vodCategory(category) }
