/*
 * Composables for a discover screen: a header with a search bar, notification bell, format tabs
 * and control bar; removable chips; a sort pill; filter and sort bottom sheets; a paged poster
 * grid; a toast; and a loading state. Each one takes its state as parameters and reports taps
 * through callbacks, so the caller owns the state and recomposes with new values. The only state
 * held here is animation state and the grid's scroll state. DiscoverGrid watches its scroll
 * position to call onLoadMore, and addDiscoverGridItems emits the posters followed by one
 * full-width footer.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import com.obnetor.xfdm.core.ui.component.XfdmNotificationBell
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import theme.ExtendedColors
import theme.MondrianTokens
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import discover.DiscoverYear
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import theme.MotionTokens
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import theme.ExtendedTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import discover.DiscoverAnime

/**
 * Shown only while text is neither null nor blank, so passing null or "" hides it. The `text ?:
 * ""` fallback matters because AnimatedVisibility keeps drawing its content during the exit
 * animation, after text may already have become null. The toast sits topPadding plus 74dp from the
 * top.
 */
@Composable
fun Toast(
    text: String?,
    topPadding: Dp,
    modifier: Modifier = Modifier
) {
    // The offset lambdas receive the toast's own height, so a 40px-tall toast enters from 20px
    // above its resting spot and leaves the same way.
    androidx.compose.animation.AnimatedVisibility(
        visible = !text.isNullOrBlank(),
        enter = androidx.compose.animation.fadeIn() + androidx.compose.animation.slideInVertically(
            initialOffsetY = { -it / 2 }
        ),
        exit = androidx.compose.animation.fadeOut() + androidx.compose.animation.slideOutVertically(
            targetOffsetY = { -it / 2 }
        ),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = topPadding + 74.dp, start = 16.dp, end = 16.dp)
    ) {
        Surface(
            shape = CircleShape,
            color = AppTheme.colors.textPrimary.copy(alpha = 0.92f),
            shadowElevation = 8.dp
        ) {
            Text(
                text = text ?: "",
                color = AppTheme.colors.textInverse,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = SpacingTokens.large(), vertical = SpacingTokens.medium())
            )
        }
    }
}

/**
 * Stacks the search row, the format tabs and the control bar from top to bottom. onFirst, onSecond
 * and onThird become the control bar's sort click, filter click and chip removal, in that order.
 */
@Composable
fun DiscoverHeader(
    state: DiscoverUiState,
    topPadding: Dp,
    onSearch: () -> Unit,
    onNotificationClick: () -> Unit,
    hasUnreadNotification: Boolean,
    onFormatSelected: (DiscoverFormat) -> Unit,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    onThird: (DiscoverActiveChip) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top) {
        // topPadding is added to the small spacing, so the row starts below whatever inset the
        // caller passes in.
        Row(
            modifier = Modifier
                .padding(
                    start = SpacingTokens.large(),
                    top = (topPadding + SpacingTokens.small()),
                    end = SpacingTokens.large(),
                    bottom = SpacingTokens.small()
                ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the search bar all the row width left over after the bell and the
            // spacing.
            DiscoverSearchBar(
                modifier = Modifier.weight(1f),
                onClick = onSearch
            )
            XfdmNotificationBell(
                onClick = onNotificationClick,
                hasBadge = hasUnreadNotification
            )
        }
        DiscoverFormatTabs(
            format = state.format,
            onFormatSelected = onFormatSelected
        )
        DiscoverControlBar(
            uiState = state,
            onSortClick = onFirst,
            onFilterClick = onSecond,
            onChipRemove = onThird
        )
    }
}

/**
 * The whole chip is the tap target for removal, not only the close icon, and taps go through
 * debouncedClickable. The icon's content description includes the chip text, so each chip is
 * announced distinctly.
 */
@Composable
fun ActiveChip(
    text: String,
    onRemove: () -> Unit
) {
    val c = AppTheme.colors
    Surface(
        modifier = Modifier.debouncedClickable(onClick = onRemove),
        shape = MaterialTheme.shapes.medium,
        color = c.brandSubtle4,
        border = BorderStroke(1.dp, c.strokeBrand)
    ) {
        // The end padding is smaller than the start padding because the close icon already adds
        // visual space on that side.
        Row(
            modifier = Modifier.padding(SpacingTokens.medium(), SpacingTokens.small(), SpacingTokens.small(), SpacingTokens.small()),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
            Icon(
                painterResource(AppIcons.close()),
                contentDescription = "移除 $text",
                modifier = Modifier.size(11.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * The 112dp bottom padding shifts the centered spinner and label upward. DiscoverGrid uses the
 * same 112dp in its bottom content padding.
 */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(bottom = 112.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        XfdmLoadingAnimation(size = 48.dp)
        Text(
            text = "番剧加载中",
            color = AppTheme.colors.text3,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = SpacingTokens.medium())
        )
    }
}

/**
 * Wraps DiscoverFilterSheetContent in XfdmBottomSheet. Each selection callback is forwarded
 * unchanged, and both the sheet's dismiss action and the content's onConfirm call onDismiss.
 */
@Composable
internal fun DiscoverFilterSheet(
    visible: Boolean,
    uiState: DiscoverUiState,
    onSortChange: (DiscoverSort) -> Unit,
    onStatusChange: (DiscoverStatus) -> Unit,
    onYearChange: (DiscoverYear) -> Unit,
    onTagChange: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = AppTheme.extendedColors
    // The sheet content takes a little over half of the screen height.
    val sheetContentHeight = (LocalConfiguration.current.screenHeightDp * 0.52f).dp
    // With the 0.52 factor, an 800dp-tall screen gives 416dp. The value is read from
    // LocalConfiguration on each composition, so it follows configuration changes such as
    // rotation.
    XfdmBottomSheet(visible, onDismiss) {
        DiscoverFilterSheetContent(
            maxHeight = sheetContentHeight,
            colors = palette,
            onReset = onReset,
            state = uiState,
            onSortSelected = onSortChange,
            onStatusSelected = onStatusChange,
            onYearSelected = onYearChange,
            onTagSelected = onTagChange,
            onConfirm = onDismiss
        )
    }
}

/**
 * Emits a title row and a FlowRow as two siblings with no wrapper of their own, so the caller's
 * layout must stack them, for example a Column. When description is null, only the title text is
 * drawn.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DiscoverFilterSection(
    title: String,
    description: String? = null,
    content: @Composable FlowRowScope.() -> Unit
) {
    val palette = AppTheme.extendedColors
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm()),
        modifier = Modifier.padding(top = SpacingTokens.xs(), bottom = SpacingTokens.md())
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.ExtraBold,
            color = palette.text2
        )
        if (description != null) {
            Text(
                text = description,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
                color = palette.text4
            )
        }
    }
    // FlowRow wraps the section's items onto new lines when the width runs out, using the same md
    // gap between items and between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.md()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.md()),
        modifier = Modifier.fillMaxWidth(),
        content = content
    )
}

/**
 * Looks like a search field but holds no text input. The whole pill is one debounced click target
 * that calls onClick, and the hint text is cut off with an ellipsis on narrow widths.
 */
@Composable
fun DiscoverSearchBar(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Surface(
        modifier = modifier
            .height(44.dp)
            .debouncedClickable(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, colors.outline)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.pagePadding()),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.innerGap()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(AppIcons.search),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = colors.textHint
            )
            Text(
                text = "搜索你想看的动漫吧…",
                color = colors.textHint,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Shows one tab per DiscoverFormat entry, in the enum's declaration order. A tab counts as
 * selected by equality with format, so exactly one tab is highlighted when format is one of the
 * entries.
 */
@Composable
fun DiscoverFormatTabs(
    format: DiscoverFormat,
    onFormatSelected: (DiscoverFormat) -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("discover-format-tabs"),
        contentPadding = PaddingValues(
            start = SpacingTokens.pagePadding(),
            end = SpacingTokens.pagePadding()
        ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap())
    ) {
        items(DiscoverFormat.entries) { item ->
            DiscoverFormatTab(
                label = item.label,
                selected = item == format,
                onClick = { onFormatSelected(item) }
            )
        }
    }
}

/**
 * The underline Box is always laid out and only its alpha changes, so selecting a tab does not
 * change any tab's size.
 */
@Composable
fun DiscoverFormatTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .debouncedClickable(onClick = onClick)
            .padding(top = SpacingTokens.compactGap()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = if (selected) colors.textSub else colors.textTertiary,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge
        )
        // Fades the underline in for the selected tab and out for the others.
        val indicatorAlpha by animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.standardEasing),
            label = "discover-tab-indicator-alpha"
        )
        // clip comes before background, so the gradient is painted inside the rounded shape. The
        // 22×3dp size stays the same whether or not the tab is selected.
        Box(
            modifier = Modifier
                .padding(top = SpacingTokens.compactGap())
                .width(22.dp)
                .height(3.dp)
                .alpha(indicatorAlpha)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(colors.accentGradient))
        )
    }
}

/**
 * Comprehensive gets a fixed label and the plain surface. Every other sort shows its own label
 * with the accent container and a thicker 1dp accent border in place of the 0.7dp outline.
 */
@Composable
fun DiscoverSortPill(
    sort: DiscoverSort,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    // Any sort other than the default one is shown highlighted.
    val highlighted = sort != DiscoverSort.Comprehensive
    val label = if (sort == DiscoverSort.Comprehensive) "综合排序" else sort.label
    Surface(
        modifier = Modifier.debouncedClickable(onClick = onClick),
        shape = CircleShape,
        color = if (highlighted) colors.accentContainer else MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(
            if (highlighted) 1.dp else 0.7.dp,
            if (highlighted) colors.accentBorder else colors.outline
        )
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(
                horizontal = SpacingTokens.itemGap(),
                vertical = SpacingTokens.innerGap()
            ),
            color = if (highlighted) colors.textSub else colors.textTertiary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Static label that takes its color from the passed ExtendedColors rather than reading the theme
 * itself.
 */
@Composable
internal fun DiscoverLoadMoreLabel(colors: ExtendedColors) {
    Text(
        text = "加载更多",
        modifier = Modifier.padding(
            horizontal = SpacingTokens.itemGap(),
            vertical = SpacingTokens.innerGap()
        ),
        color = colors.textSub,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
    )
}

private fun noop() {
    // Intentionally empty callback.
}

private fun ignoreValue(it: DiscoverActiveChip) = Unit

/**
 * Label and sort icon share one tint: primary when selected, otherwise the palette's subdued
 * colors.
 */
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
            color = if (selected) MaterialTheme.colorScheme.primary else colors.textSub,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        Icon(
            painter = painterResource(AppIcons.sortIcon()),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary else colors.text3,
        )
    }
}

/**
 * Adds one item per DiscoverFormat entry, keyed by the enum name, so the keys stay stable and
 * unique across recompositions. Colors are read inside each item from ExtendedTheme.
 */
private fun LazyListScope.discoverFormatItems(
    selected: DiscoverFormat,
    onSelect: (DiscoverFormat) -> Unit,
) {
    val formats = DiscoverFormat.entries
    items(formats, key = { it.name }) { format ->
        val colors = ExtendedTheme.colors
        val formatSelected = format == selected
        // The end padding comes before the click modifier, so the gap after each pill is not part
        // of its tap area.
        Surface(
            modifier = Modifier
                .padding(end = SpacingTokens.gapSmall())
                .debouncedClickable { onSelect(format) },
            color = if (formatSelected) MaterialTheme.colorScheme.tertiaryContainer else colors.textPlaceholder,
            contentColor = if (formatSelected) MaterialTheme.colorScheme.tertiary else colors.text2,
            shape = MaterialTheme.shapes.large,
            shadowElevation = 8.dp,
        ) {
            Text(
                text = format.label,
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

/**
 * The label's weight(1f) takes the free width, which pushes the check icon to the row's end. The
 * icon is composed only for the selected row.
 */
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
            Text(
                text = label,
                color = if (selected) MaterialTheme.colorScheme.primary else colors.text2,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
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

/**
 * Shows posters in a fixed-column grid and requests more data when scrolling nears the end. The
 * item count the trigger sees includes the footer that addDiscoverGridItems always appends. Only
 * canLoadMore gates the request here; loadingMore is passed on to the footer only.
 */
@Composable
fun DiscoverGrid(
    list: List<DiscoverAnime>,
    canLoadMore: Boolean,
    loadingMore: Boolean,
    columns: Int,
    bottomInset: Dp,
    onAppClick: (DiscoverAnime) -> Unit,
    onLoadMore: () -> Unit,
) {
    val gridState = rememberLazyGridState()
    // Watches the last visible item against the total count to request the next page.
    LaunchedEffect(gridState, canLoadMore, columns) {
        snapshotFlow {
            val layout = gridState.layoutInfo
            // Before the first layout there are no visible items, so the index falls back to 0 and
            // the total is 0. The totalCount > 0 check then blocks the request.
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

    // The bottom content padding of 112dp plus bottomInset lets the last rows scroll clear of the
    // bottom edge area.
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
            loadingMore,
            canLoadMore,
            onLoadMore,
            onAppClick,
        )
    }
}

/**
 * A tap on a row only calls onSortSelected. Closing the sheet is left to the caller through
 * visible and onDismiss.
 */
@Composable
fun DiscoverSortSheet(
    visible: Boolean,
    currentSort: DiscoverSort,
    onSortSelected: (DiscoverSort) -> Unit,
    onDismiss: () -> Unit
) {
    XfdmBottomSheet(
        visible = visible,
        onDismissRequest = onDismiss,
        title = "排序方式"
    ) {
        // One row per DiscoverSort entry in declaration order. The row equal to currentSort shows
        // the check mark.
        DiscoverSort.entries.forEach { sort ->
            DiscoverSortRow(
                label = sort.label,
                selected = sort == currentSort,
                onClick = { onSortSelected(sort) }
            )
        }
    }
}

/**
 * Adds the poster items, then one footer item. Callers pass their loading and can-load-more flags
 * as isLoading and hasMore, in that order.
 */
private fun LazyGridScope.addDiscoverGridItems(
    list: List<DiscoverAnime>,
    isLoading: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onItemClick: (DiscoverAnime) -> Unit
) {
    // Keys come from list[index].id, so the ids must be unique within the list; the lazy grid
    // throws on duplicate keys. The shared contentType lets poster compositions be reused as items
    // scroll in and out.
    items(
        count = list.size,
        key = { index -> list[index].id },
        contentType = { "discover-poster" }
    ) { index ->
        DiscoverPosterCard(anime = list[index], onClick = { onItemClick(list[index]) })
    }

    // maxLineSpan makes the footer span a whole row whatever the column count. It is always added,
    // even when nothing is loading and nothing more can be loaded.
    item(
        span = { GridItemSpan(maxLineSpan) },
        contentType = "discover-footer"
    ) {
        DiscoverFooter(loading = isLoading, hasMore = hasMore, onLoadMore = onLoadMore)
    }
}
