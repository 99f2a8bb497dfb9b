/*
 * Draws one suggestion row for a lazy list index and hands the suggestion's title, not the whole
 * object, to onClick.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.anime.SearchSuggestion

private class SuggestionItemContent(
    private val suggestions: List<SearchSuggestion>,
    private val onClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.RenderSuggestion(index: Int) {
        val item = suggestions[index]
        SearchSuggestionRow(
            suggestion = item,
            onClick = { onClick(item.title) },
            modifier = Modifier.animateItem(),
        )
    }
}
