/*
 * Renders one search result row per lazy list index by looking up the card at that position and
 * passing its id to onClick.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.anime.SearchAnimeCard

private class SearchResultItemContent(
    private val items: List<SearchAnimeCard>,
    private val onClick: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.RenderItem(index: Int) {
        val item = items[index]
        // The click lambda captures this item, so a tap reports the id of the row it was drawn
        // for.
        SearchResultListItem(item = item, onClick = { onClick(item.id) })
    }
}
