/*
 * Renders one schedule entry of a lazy list as a fixed-width poster card with at most one badge in
 * its top-start corner, chosen from the entry's hiatus end time and its updated-today flag.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.home.HomeAnimeCard
import app.home.HomeScheduleCard
import theme.SpacingTokens
import app.hiatus.HiatusRules

class HomeScheduleItemContent(
    private val items: List<HomeScheduleCard>,
    private val onClick: (HomeAnimeCard) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Indexes the list directly, so an index outside its bounds throws.
        val item = items[index]
        Box(
            modifier = Modifier.width(132.dp),
            contentAlignment = Alignment.TopStart
        ) {
            HomeAnimePosterCard(item.anime, Modifier.fillMaxWidth(), onClick)
            // Hiatus takes precedence, so an entry that is both on hiatus and updated today shows
            // only the hiatus badge.
            if (HiatusRules.isHiatus(item.hiatusUntilEpochMillis, System.currentTimeMillis())) {
                // If the rules give no text, a fixed fallback label is shown.
                HiatusBadge(
                    text = HiatusRules.hiatusText(item.hiatusUntilEpochMillis, System.currentTimeMillis()) ?: "停播中",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(SpacingTokens.itemSpacing())
                )
            } else if (item.isUpdatedToday) {
                UpdatedBadge(modifier = Modifier.align(Alignment.TopStart).padding(SpacingTokens.itemSpacing()))
            }
        }
    }
}
