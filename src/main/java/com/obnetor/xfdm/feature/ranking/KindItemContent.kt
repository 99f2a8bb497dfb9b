/*
 * Draws one ranked anime per list index as a row with a divider under it, and hands the row a tap
 * action that reports the anime's id.
 */
package com.obnetor.xfdm.feature.ranking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ranking.RankingAnime
import theme.AppTheme

internal class KindItemContent(
    private val items: List<RankingAnime>,
    private val uiState: RankingUiState,
    private val onSelect: (Long) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val anime = items[index]
        // animateItem is only reachable inside LazyItemScope, so the received scope is applied
        // here to animate the row's placement.
        Column(modifier = with(lazyItemScope) { Modifier.animateItem() }) {
            // The remembered action is reused across recompositions until onSelect or anime
            // changes.
            RankingAnimeRow(
                anime,
                uiState.selectedKind,
                remember(onSelect, anime) { ItemSelectAction(onSelect, anime) },
            )
            HorizontalDivider(color = AppTheme.colors.divider)
        }
    }
}
