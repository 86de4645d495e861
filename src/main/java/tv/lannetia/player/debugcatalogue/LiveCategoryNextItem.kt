/*
 * Supplies one lazy-list item: a button that calls nextLiveCategoryPage and is disabled while
 * liveCategoryNextOffset is null.
 */
package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The state is a plain snapshot passed in at construction, so a new instance is needed to reflect
 * a changed offset.
 */
internal class LiveCategoryNextItem(
    private val state: DebugCatalogueUiState,
    private val viewModel: DebugCatalogueViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit = QaButton(
        label = "Categories next",
        enabled = state.liveCategoryNextOffset != null,
        onClick = viewModel::nextLiveCategoryPage,
    )
}
