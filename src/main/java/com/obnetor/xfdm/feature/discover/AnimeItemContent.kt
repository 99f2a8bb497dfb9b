/*
 * Renders one row of a lazy anime list from an index into the given items. It ties the row's
 * details flag to uiState, and its click and test tag to the item's id.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import discover.DiscoverAnime

private class AnimeItemContent(
    private val items: List<DiscoverAnime>,
    private val uiState: CategoryUiState,
    private val onAnimeClick: (Long) -> Unit,
) {
    @Composable
    fun renderAnimeItem(item: LazyItemScope, index: Int) {
        // The index must lie within items, else the list lookup throws.
        val anime = items[index]
        CategoryAnimeRow(
            anime = anime,
            showDetails = !uiState.isSageMode,
            onClick = { onAnimeClick(anime.id) },
            modifier = Modifier.testTag("category-anime-${anime.id}")
        )
    }
}
