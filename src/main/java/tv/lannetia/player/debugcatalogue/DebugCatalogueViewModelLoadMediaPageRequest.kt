/*
 * Fetches one page of VOD or series items for a category, starting at an offset. It stores the
 * page, that offset and the page's next offset in the view model's state, and clears the detail
 * loading flag. The token is checked against the load guard only after the suspending fetch
 * returns, so a request overtaken while in flight leaves state untouched.
 */
package tv.lannetia.player.debugcatalogue

import kotlinx.coroutines.flow.update
import tv.lannetia.player.domain.catalogue.PageRequest
import tv.lannetia.player.domain.source.MediaCategoryId
import tv.lannetia.player.domain.source.MediaKind

internal suspend fun DebugCatalogueViewModel.loadMediaPageRequest(
    category: MediaCategoryId,
    offset: Int,
    token: Long,
) {
    when (category.kind) {
        MediaKind.VOD -> {
            val page = catalogue.vodItems(category, PageRequest(offset))
            // Results of superseded loads are dropped.
            if (loadGuard.isLatest(token)) {
                _state.update {
                    it.copy(vodItems = page.items, mediaOffset = offset, mediaNextOffset = page.nextOffset, loadingDetail = false)
                }
            }
        }
        MediaKind.SERIES -> {
            val page = catalogue.seriesItems(category, PageRequest(offset))
            if (loadGuard.isLatest(token)) {
                _state.update {
                    it.copy(seriesItems = page.items, mediaOffset = offset, mediaNextOffset = page.nextOffset, loadingDetail = false)
                }
            }
        }
    }
}
