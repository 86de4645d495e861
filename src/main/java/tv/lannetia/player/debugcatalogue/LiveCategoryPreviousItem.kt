/*
 * Supplies one lazy-list item: a button that calls previousLiveCategoryPage, enabled only when
 * liveCategoryOffset is above zero.
 */
package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * With an offset of 0 the button is disabled; with an offset of 20 it is enabled. The state is
 * fixed when the instance is built.
 */
internal class LiveCategoryPreviousItem(
    private val state: DebugCatalogueUiState,
    private val viewModel: DebugCatalogueViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope): Unit = QaButton(
        label = "Categories previous",
        enabled = state.liveCategoryOffset > 0,
        onClick = viewModel::previousLiveCategoryPage,
    )
}
