package com.obnetor.xfdm.feature.search

import dravovex.OperationalAdMaterial
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import theme.SpacingTokens

@Composable
internal fun SearchBrowseContent(
    state: SearchUiState,
    ad: OperationalAdMaterial?,
    bottomPadding: Dp,
    onQuerySelected: (String) -> Unit,
    onHistoryRemove: (String) -> Unit,
    onClearHistory: () -> Unit,
    onRefreshRecommend: () -> Unit,
    onAdClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-browse-list"),
        contentPadding = PaddingValues(
            start = SpacingTokens.horizontalPadding(),
            top = SpacingTokens.topPadding(),
            end = SpacingTokens.horizontalPadding(),
            bottom = bottomPadding + SpacingTokens.bottomSpacing(),
        ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
    ) {
        // The unkeyed items are identified by position, so they must stay ahead of the optional
        // ad.
        item {
            SearchHistorySection(
                history = state.history,
                onHistoryClick = onQuerySelected,
                onHistoryRemove = onHistoryRemove,
                onClearHistory = onClearHistory,
            )
        }

        item {
            RecommendSection(
                keywords = state.recommendKeywords,
                onRefreshRecommend = onRefreshRecommend,
                onKeywordClick = onQuerySelected,
            )
        }

        // A null ad emits no item, leaving only the history and recommendation rows.
        ad?.let { material ->
            item(key = "search-ad-${material.id}") {
                SearchAdBanner(
                    ad = material,
                    onAdClick = onAdClick,
                )
            }
        }
    }
}

internal fun noOp() = Unit

/**
 * Ignores its argument; it matches the `(Long) -> Unit` shape of `onAdClick`.
 */
internal fun noOpLong(value: Long) = Unit
