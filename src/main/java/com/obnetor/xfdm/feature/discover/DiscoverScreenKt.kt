package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.PosterCard
import discover.DiscoverAnime
import theme.AppTheme
import theme.SpacingTokens

/**
 * Emits two dividers and the control row as siblings with no wrapping container, so the caller's
 * layout decides how they stack.
 */
@Composable
fun DiscoverControlBar(
    uiState: DiscoverUiState,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onChipRemove: (DiscoverActiveChip) -> Unit,
) {
    val palette = AppTheme.colors

    // Thin divider above the control row
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.gap)
            .height(0.7.dp)
            .background(palette.strokeSub),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                vertical = SpacingTokens.gap,
                horizontal = SpacingTokens.horizontalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DiscoverSortPill(
            sort = uiState.sort,
            onClick = onSortClick,
        )
        // Weight hands the chip row only the width left between the sort pill and filter button,
        // keeping both pinned at the ends while extra chips scroll.
        LazyRow(
            modifier = Modifier.weight(weight = 1f),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keys must be unique within the list, so two chips sharing both kind and label would
            // make the lazy row throw. Chips are never shown selected, and tapping one removes it.
            items(
                items = uiState.activeChips,
                // Kind and label together identify a chip
                key = { item -> "${item.kind}-${item.label}" },
            ) { item ->
                DiscoverFormatTab(
                    label = item.label,
                    selected = false,
                    onClick = { onChipRemove(item) },
                )
            }
        }
        DiscoverFilterButton(
            count = uiState.filterCount,
            onClick = onFilterClick,
        )
    }
    // Thin divider below the control row
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.7.dp)
            .background(palette.stroke),
    )
}

/**
 * Maps an anime onto the shared poster card, adding its Bangumi score and episode status.
 */
@Composable
private fun DiscoverPosterCard(
    anime: DiscoverAnime,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PosterCard(
        title = anime.title,
        coverUrl = anime.coverUrl,
        onClick = onClick,
        modifier = modifier,
        score = anime.bangumiScore,
        statusText = formatEpisodeStatus(anime),
    )
}
