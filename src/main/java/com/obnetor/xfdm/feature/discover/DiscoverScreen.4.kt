package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import icons.AppIcons
import kotlinx.coroutines.flow.distinctUntilChanged
import theme.ExtendedColors
import theme.ExtendedTheme
import theme.SpacingTokens

@Composable
private fun DiscoverSortPillContent(
    selected: Boolean,
    colors: ExtendedColors,
    label: String,
) {
    Row(
        modifier = Modifier.padding(
            start = SpacingTokens.paddingSmall(),
            top = SpacingTokens.paddingMedium(),
            end = SpacingTokens.paddingMedium(),
            bottom = SpacingTokens.paddingMedium(),
        ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.primary else colors.avatarGradient,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        // The description is null because the label next to the icon already carries the meaning.
        Icon(
            painter = painterResource(AppIcons.sortIcon()),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary else colors.storageImageGradient,
        )
    }
}

private fun LazyListScope.discoverFormatItems(
    selected: DiscoverFormat,
    onSelect: (DiscoverFormat) -> Unit,
) {
    val formats = DiscoverFormat.entries
    // Enum names are unique, so keys stay stable across recompositions. There is one chip per
    // DiscoverFormat constant, in declaration order.
    items(formats, key = { it.name }) { format ->
        val colors = ExtendedTheme.colors
        // Exactly one chip matches, because selection is plain enum equality.
        val formatSelected = format == selected
        Surface(
            modifier = Modifier
                .padding(end = SpacingTokens.gapSmall())
                .debouncedClickable { onSelect(format) },
            color = if (formatSelected) MaterialTheme.colorScheme.tertiaryContainer else colors.textPlaceholder,
            contentColor = if (formatSelected) MaterialTheme.colorScheme.tertiary else colors.storageTextGradient,
            shape = MaterialTheme.shapes.large,
            shadowElevation = 8.dp,
        ) {
            Text(
                text = formatLabel(format),
                modifier = Modifier.padding(
                    horizontal = SpacingTokens.paddingMedium(),
                    vertical = SpacingTokens.gapSmall(),
                ),
                fontWeight = if (formatSelected) FontWeight.Bold else FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
fun DiscoverSortRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = ExtendedTheme.colors
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.gapSmall())
            .debouncedClickable(onClick = onClick),
        color = if (selected) colors.textPlaceholder else Color.Transparent,
        shape = MaterialTheme.shapes.medium,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.paddingSmall(), vertical = SpacingTokens.paddingSmall()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight makes the label take the leftover width. This pushes the check icon to
            // the end and lets a long label truncate to one line instead of displacing it.
            Text(
                text = label,
                color = if (selected) MaterialTheme.colorScheme.primary else colors.storageVideoGradient,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The check icon is shown only for the selected row. Unselected rows give that space
            // to the label.
            if (selected) {
                Icon(
                    painter = painterResource(AppIcons.checkIcon()),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

@Composable
fun DiscoverGrid(
    list: List<DiscoverListingItem>,
    canLoadMore: Boolean,
    loadingMore: Boolean,
    columns: Int,
    bottomInset: Dp,
    onAppClick: (DiscoverListingItem) -> Unit,
    onLoadMore: () -> Unit,
) {
    val gridState = rememberLazyGridState()
    // Watches the last visible item against the total count to request the next page.
    LaunchedEffect(gridState, canLoadMore, columns) {
        // Runs the check only when the pair of last visible index and total count changes, not on
        // every scroll frame. Example: with 3 columns and 30 items, a page is requested once index
        // 27 or later is visible, i.e. the last row. The effect restarts when canLoadMore or
        // columns change, so the check never uses stale values.
        snapshotFlow {
            val layout = gridState.layoutInfo
            // An empty visible list counts as index 0. If the total is at most the column count,
            // that alone requests a page.
            val lastVisibleIndex = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisibleIndex to layout.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalCount) ->
                if (canLoadMore && totalCount > 0 && lastVisibleIndex >= totalCount - columns) {
                    onLoadMore()
                }
            }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize().testTag("discover-grid"),
        state = gridState,
        contentPadding = PaddingValues(
            start = SpacingTokens.paddingSmall(),
            top = SpacingTokens.paddingSmall(),
            end = SpacingTokens.paddingSmall(),
            bottom = 112.dp + bottomInset,
        ),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gapMedium()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.paddingSmall()),
    ) {
        addDiscoverGridItems(
            list,
            onAppClick,
            loadingMore,
            canLoadMore,
            onLoadMore,
            this,
        )
    }
}
