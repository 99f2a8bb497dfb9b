/*
 * Renders the discover page: a full-screen scaffold, a control bar, a filter-sheet body, and a
 * content area that cross-fades between loading, error, empty and grid surfaces. DiscoverScreen
 * takes one DiscoverUiState plus callbacks, keeps only the two sheet-visibility flags itself, and
 * hands slices of the state down to child composables. Each child reports clicks back through
 * lambdas, so user actions return to the caller rather than changing state here. Layout choices
 * such as maximum content width and grid column count are derived from the adaptive layout type.
 * Plain helper functions build the episode badge text, thousands-separated counts and a
 * width-capped fill modifier.
 */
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
import com.obnetor.xfdm.core.ui.component.XfdmPosterCard
import discover.DiscoverAnime
import theme.AppTheme
import theme.SpacingTokens
import adaptive.LocalAdaptiveInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import discover.DiscoverYear
import kotlinx.coroutines.delay
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.obnetor.appupdate.R
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import java.util.Locale
import theme.MotionTokens
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import theme.ExtendedColors
import androidx.compose.foundation.layout.FlowRowScope
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation

/**
 * Emits three siblings (top divider, control row, bottom divider) straight into the caller's
 * layout with no wrapping container, so their stacking depends on the parent, for example a
 * Column.
 */
@Composable
fun DiscoverControlBar(
    uiState: DiscoverUiState,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onChipRemove: (DiscoverActiveChip) -> Unit,
) {
    // The palette is read once; the top divider uses strokeSub and the bottom divider uses stroke,
    // so the two lines can differ in tone.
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
        // Weighting the LazyRow 1f gives it only the width left between the sort pill and the
        // filter button. A long chip list then scrolls sideways instead of pushing the filter
        // button off-screen.
        LazyRow(
            modifier = Modifier.weight(weight = 1f),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chips are always drawn unselected and tapping one passes that chip to onChipRemove.
            // LazyRow throws on duplicate keys, so two chips with the same kind and label in
            // activeChips would crash this row.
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
        // The badge count comes from the query's activeFilterCount, not from the number of chips
        // shown, so the two can differ.
        DiscoverFilterButton(
            count = uiState.query.activeFilterCount,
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
 * Maps DiscoverAnime fields onto the shared poster card; the badge text is built by
 * formatEpisodeStatus below.
 */
@Composable
internal fun DiscoverPosterCard(
    anime: DiscoverAnime,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    XfdmPosterCard(
        title = anime.title,
        imageUrl = anime.coverUrl,
        onClick = onClick,
        modifier = modifier,
        score = anime.bangumiScore,
        badge = formatEpisodeStatus(anime),
    )
}

/**
 * Only sheet visibility is held here; everything else comes from state. The sheets are emitted
 * after the page Box as siblings in the caller's scope rather than inside the width-limited
 * column.
 */
@Composable
/**
 * DiscoverScreen 是发现页完整页面入口。
 */
fun DiscoverScreen(
    state: DiscoverUiState,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onSearch: () -> Unit = {},
    isSearchVisible: Boolean = false,
    onDuration: (Long) -> Unit = {},
    onFormat: (DiscoverFormat) -> Unit = {},
    onSort: (DiscoverSort) -> Unit = {},
    onStatus: (DiscoverStatus) -> Unit = {},
    onYear: (DiscoverYear) -> Unit = {},
    onQuery: (String) -> Unit = {},
    onChipRemove: (DiscoverActiveChip) -> Unit = {},
    onLoadMore: () -> Unit = {},
    onDismissError: () -> Unit = {},
    onRetry: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onConsumeMessage: () -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    buttonStyle: ButtonStyle? = null,
    padding: PaddingValues? = null,
) {
    // When the caller passes no padding, safe-drawing insets are used; the top value offsets the
    // header and toast, the bottom value becomes the grid's bottom inset.
    val resolvedPadding = padding ?: WindowInsets.safeDrawing.asPaddingValues()
    val adaptiveInfo = LocalAdaptiveInfo.current
    // Compact leaves the width unspecified, which makes fillWidthLimited fill the full width;
    // Medium and Expanded cap the column at 760dp and 1040dp, leaving side margins on wider
    // windows.
    val contentMaxWidth = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    // Column count per layout type: 3 for Compact, 5 for Medium, 6 for Expanded.
    val gridColumns = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.Compact -> 3
        XfdmLayoutType.Medium -> 5
        XfdmLayoutType.Expanded -> 6
    }

    // rememberSaveable keeps an open sheet open across configuration changes such as rotation.
    var showSortSheet by rememberSaveable { mutableStateOf(false) }
    var showFilterSheet by rememberSaveable { mutableStateOf(false) }

    // 提示消息展示 1600 毫秒后自动消费
    LaunchedEffect(state.message) {
        // The effect is keyed on the message value. A new message cancels the pending delay and
        // restarts the timer, while setting an equal message again does not restart it. A null
        // message does nothing.
        if (state.message != null) {
            delay(1_600)
            onConsumeMessage()
        }
    }

    // The outer Box fills the screen and paints the theme background behind the centred content
    // column and the toast.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Aligned top-centre, so when the width is capped the column sits in the middle with equal
        // margins.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillWidthLimited(contentMaxWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The header gets the top inset so it clears the status bar. Its sort and filter
            // triggers only flip the local sheet flags.
            DiscoverHeader(
                state = state,
                topPadding = resolvedPadding.calculateTopPadding(),
                onSearch = onBack,
                onNotificationClick = onSearch,
                hasUnreadNotification = isSearchVisible,
                onFormatSelected = onFormat,
                onFirst = { showSortSheet = true },
                onSecond = { showFilterSheet = true },
                onThird = onChipRemove,
            )
            // Pull-to-refresh wraps only the content below the header, so the header stays fixed
            // while the list is pulled.
            XfdmPullToRefreshBox(
                refreshing = state.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // gridSpacing carries the bottom inset and becomes DiscoverGrid's bottomInset
                // through DiscoverSurfaceContent.minWidth.
                DiscoverScreenContent(
                    state = state,
                    diagnostics = errorDiagnostics,
                    onRetry = onRetry,
                    skeletonStyle = buttonStyle,
                    onRefresh = onLoadMore,
                    columns = gridColumns,
                    gridSpacing = resolvedPadding.calculateBottomPadding(),
                    onNavigateToMedia = onDuration,
                    onLoadMore = onDismissError,
                )
            }
        }

        // The toast is declared after the Column in the same Box, so it draws above the list,
        // just below the header.
        Toast(
            text = state.message,
            topPadding = resolvedPadding.calculateTopPadding(),
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
    // Picking a sort closes the sheet first, then forwards the choice; dismissing only clears the
    // flag and changes nothing.
    DiscoverSortSheet(
        visible = showSortSheet,
        currentSort = state.sort,
        onSortSelected = { sort ->
            showSortSheet = false
            onSort(sort)
        },
        onDismiss = { showSortSheet = false },
    )
    // Each change is forwarded as soon as it is made and the sheet stays open; only onDismiss
    // clears showFilterSheet.
    DiscoverFilterSheet(
        visible = showFilterSheet,
        uiState = state,
        onSortChange = onSort,
        onStatusChange = onStatus,
        onYearChange = onYear,
        onTagChange = onQuery,
        onReset = onLoadMore,
        onDismiss = { showFilterSheet = false },
    )
}

/**
 * Selection drives colour, border, icon and text weight together, so one chip style serves sort,
 * status, year and genre options.
 */
@Composable
fun DiscoverFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = AppTheme.feedbackPalette()
    // The fill colour tweens over 150ms whenever selected flips, instead of switching instantly.
    val containerColor = animateColorAsState(
        targetValue = if (selected) palette.brandSubtle4 else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(durationMillis = 150, delayMillis = 0, easing = MotionTokens.standardEasing()),
        label = "discover-chip-color",
    )
    // When unselected the border is transparent but still 1dp wide, so the chip's size does not
    // jump on selection.
    val borderColor = animateColorAsState(
        targetValue = if (selected) palette.strokeBrand else Color.Transparent,
        animationSpec = tween(durationMillis = 150, delayMillis = 0, easing = MotionTokens.standardEasing()),
        label = "discover-chip-border",
    )

    // The click is debounced and draws no ripple, so feedback comes only from the animated
    // colours.
    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = containerColor.value,
        border = BorderStroke(1.dp, borderColor.value),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.chipHorizontal,
                vertical = SpacingTokens.extraSmall,
            ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon is added only when selected, which makes a selected chip slightly
            // wider.
            if (selected) {
                Icon(
                    painter = painterResource(AppIcons.IconResources.doneIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = palette.textBrand,
                )
            }
            // A monospace font with a heavier weight when selected marks the chosen option in
            // addition to the colour change.
            Text(
                text = label,
                color = if (selected) palette.textBrand else palette.textSub,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * A pill-shaped button with a filter icon and label, plus a count badge when filters are active.
 */
@Composable
fun DiscoverFilterButton(
    count: Int,
    onClick: () -> Unit,
) {
    val palette = AppTheme.feedbackPalette()
    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(0.7.dp, palette.stroke),
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.chipHorizontal,
                vertical = SpacingTokens.extraSmall,
            ),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(AppIcons.IconResources.filterIcon()),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = palette.textSub,
            )
            Text(
                text = "筛选",
                color = palette.textSub,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // Zero or negative counts hide the badge entirely.
            if (count > 0) {
                // Minimum 16dp in both directions keeps a single digit compact; more digits widen
                // the badge through its horizontal padding.
                Box(
                    modifier = Modifier
                        .heightIn(min = 16.dp)
                        .widthIn(min = 16.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = SpacingTokens.small),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = count.toString(),
                        color = palette.textOnBrand,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Centred message with a single action; the button calls onClearFilters, which the grid surface
 * wires to its empty action.
 */
@Composable
fun DiscoverEmptyState(
    onClearFilters: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.feedbackPalette()
    Column(
        modifier = modifier.padding(
            horizontal = SpacingTokens.horizontalPadding,
            vertical = SpacingTokens.verticalPadding,
        ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "没有符合条件的番剧",
            color = palette.text2,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "试着减少筛选条件，换个组合再看看",
            modifier = Modifier.padding(top = SpacingTokens.small),
            color = palette.text4,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // Clickable pill drawn with brand colours, debounced and without a ripple, like the other
        // controls in this file.
        Surface(
            modifier = Modifier
                .padding(top = SpacingTokens.medium)
                .debouncedClickableNoIndication(onClick = onClearFilters),
            shape = CircleShape,
            color = palette.brandSubtle4,
            border = BorderStroke(1.dp, palette.strokeBrand),
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = SpacingTokens.medium,
                    vertical = SpacingTokens.extraSmall,
                ),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(AppIcons.IconResources.filterIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = palette.textBrand,
                )
                Text(
                    text = stringResource(R.string.discover_empty_action),
                    color = palette.textBrand,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The first matching case wins: movie, then finished, then ongoing. Episode counts of zero or less
 * are treated as missing.
 */
fun formatEpisodeStatus(anime: DiscoverAnime): String {
    // The format is lowercased with Locale.US, so "Movie" and "MOVIE" match regardless of device
    // locale; a null format never counts as a movie.
    val isMovie = anime.format?.lowercase(Locale.US) == "movie"
    return when {
        isMovie -> "剧场版"
        anime.isFinished -> {
            // Finished titles prefer the total and fall back to the current count. For example,
            // total 0 and current 12 gives "共 12 集", and both null gives "已完结".
            val episodes = anime.totalEpisodes?.takeIf { it > 0 }
                ?: anime.currentEpisodes?.takeIf { it > 0 }
            if (episodes != null) "共 $episodes 集" else "已完结"
        }
        else -> {
            // Ongoing titles: current 5 and total 12 give "更新至 5/12"; current 5 and total null
            // give "更新至 5 集"; current 0 falls through to "连载中" even if the total is known.
            val currentEpisodes = anime.currentEpisodes?.takeIf { it > 0 }
            val totalEpisodes = anime.totalEpisodes?.takeIf { it > 0 }
            when {
                currentEpisodes != null && totalEpisodes != null -> "更新至 $currentEpisodes/$totalEpisodes"
                currentEpisodes != null -> "更新至 $currentEpisodes 集"
                else -> "连载中"
            }
        }
    }
}

/**
 * Locale.US forces comma grouping on every device, for example 1234567 gives "1,234,567" and -1234
 * gives "-1,234".
 */
fun formatCount(count: Long): String =
    String.format(Locale.US, "%,d", count)

/**
 * Order matters: widthIn runs before fillMaxWidth, so the fill is bounded by the cap. For example,
 * with 1200dp available and a 1040dp cap the result is 1040dp; with 600dp available it is 600dp.
 */
fun Modifier.fillWidthLimited(maxWidth: Dp): Modifier {
    if (maxWidth == Dp.Unspecified) {
        return fillMaxWidth()
    }
    return widthIn(max = maxWidth).fillMaxWidth()
}

/**
 * Fills the sheet's column in three bands: a title row with a reset link, option sections that
 * scroll within maxHeight, and an action row with reset and confirm. Every option change is
 * reported at once through its callback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.DiscoverFilterSheetContent(
    maxHeight: Dp,
    colors: ExtendedColors,
    onReset: () -> Unit,
    state: DiscoverUiState,
    onSortSelected: (DiscoverSort) -> Unit,
    onStatusSelected: (DiscoverStatus) -> Unit,
    onYearSelected: (DiscoverYear) -> Unit,
    onTagSelected: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = SpacingTokens.topSpacing(),
                bottom = SpacingTokens.bottomSpacing(),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 1f weight pushes the reset text to the far end of the row.
        Text(
            text = "筛选与排序",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary,
            fontWeight = FontWeight.ExtraBold,
        )
        // Clip runs before the click modifier and padding runs after it, so the tap target
        // includes the padding and is rounded.
        Text(
            text = "重置",
            modifier = Modifier
                .clip(CircleShape)
                .debouncedClickableNoIndication(onClick = onReset)
                .padding(
                    horizontal = SpacingTokens.bottomSpacing(),
                    vertical = SpacingTokens.topSpacing(),
                ),
            style = MaterialTheme.typography.labelLarge,
            color = colors.text3,
            fontWeight = FontWeight.Bold,
        )
    }
    // heightIn(max) with verticalScroll makes long option lists scroll inside maxHeight, so the
    // action row below stays visible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DiscoverFilterSection(
            title = "排序方式",
        ) {
            // Sort and status options come from the enum entries; year and genre options come from
            // state, so an empty list leaves a section title with no chips.
            DiscoverSort.entries.forEach { sort ->
                DiscoverFilterChip(
                    label = sort.label,
                    selected = sort == state.sort,
                    onClick = { onSortSelected(sort) },
                )
            }
        }
        DiscoverFilterSection(
            title = "连载状态",
        ) {
            DiscoverStatus.entries.forEach { status ->
                DiscoverFilterChip(
                    label = status.label,
                    selected = status == state.status,
                    onClick = { onStatusSelected(status) },
                )
            }
        }
        DiscoverFilterSection(
            title = "上映年份",
        ) {
            state.yearOptions.forEach { year ->
                DiscoverFilterChip(
                    label = year.label,
                    selected = year == state.year,
                    onClick = { onYearSelected(year) },
                )
            }
        }
        DiscoverFilterSection(
            title = "题材标签",
            description = "最多选 5 个 · 满足其一即命中",
        ) {
            // Multi-select: a tag shows as selected while it is in query.genres. Tapping only
            // reports the tag; adding, removing or limiting tags is left to onTagSelected.
            state.genreOptions.forEach { tag ->
                DiscoverFilterChip(
                    label = tag,
                    selected = tag in state.query.genres,
                    onClick = { onTagSelected(tag) },
                )
            }
        }
    }
    // 操作区
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.sectionSpacing()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This button and the header's reset text both call the same onReset.
        Surface(
            modifier = Modifier
                .height(48.dp)
                .debouncedClickableNoIndication(onClick = onReset),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(0.7.dp, colors.stroke),
        ) {
            ResetLabel(colors)
        }
        // The confirm button takes the rest of the row's width and is filled with the brand
        // gradient.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(colors.brandGradient))
                .debouncedClickableNoIndication(onClick = onConfirm),
            contentAlignment = Alignment.Center,
        ) {
            // The result count is formatted with formatCount, for example a total of 1234 reads
            // "查看 1,234 部结果"; long text is cut to one line with an ellipsis.
            Text(
                text = "查看 ${formatCount(state.total)} 部结果",
                modifier = Modifier.padding(horizontal = SpacingTokens.sectionSpacing()),
                style = MaterialTheme.typography.labelLarge,
                color = colors.textOnBrand,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Loaded items always take priority over loading and error. A failed refresh with items still
 * shows the grid, and loading shows only while the list is empty.
 */
@Composable
fun BoxScope.DiscoverScreenContent(
    state: DiscoverUiState,
    diagnostics: XfdmErrorDiagnostics?,
    onRetry: () -> Unit,
    skeletonStyle: ButtonStyle?,
    onRefresh: () -> Unit,
    columns: Int,
    gridSpacing: Dp,
    onNavigateToMedia: (Long) -> Unit,
    onLoadMore: () -> Unit,
) {
    // For example, no items with an error set gives Error; no items, no error and not loading
    // gives Empty; any items give Grid.
    val targetSurface = when {
        state.isInitialLoading && state.items.isEmpty() -> DiscoverSurface.Loading
        state.items.isEmpty() && state.loadError != null -> DiscoverSurface.Error
        state.items.isEmpty() -> DiscoverSurface.Empty
        else -> DiscoverSurface.Grid
    }
    // The content lambda builds from the surface argument, not from targetSurface, so the outgoing
    // surface keeps drawing its own content while the fade runs.
    XfdmStateFade(
        modifier = Modifier.fillMaxSize(),
        targetState = targetSurface,
        contentKey = { it },
    ) { surface ->
        DiscoverSurfaceContent(
            diagnostics = diagnostics,
            state = state,
            onRetry = onRetry,
            errorStyle = skeletonStyle,
            onEmptyAction = onRefresh,
            columns = columns,
            minWidth = gridSpacing,
            onItemClick = onNavigateToMedia,
            onLoadMore = onLoadMore,
            targetSurface = surface,
        ).Draw()
    }
}

/**
 * Draws one chip per year option, selected when it equals state.year; same logic as the sheet's
 * year section.
 */
@Composable
private fun FlowRowScope.FormatFilterChips(
    state: DiscoverUiState, onYear: (DiscoverYear) -> Unit
) {
    state.yearOptions.forEach { year ->
        DiscoverFilterChip(
            label = year.label, selected = year == state.year, onClick = { onYear(year) })
    }
}

/**
 * Draws one chip per genre, selected while it is in query.genres; same logic as the sheet's genre
 * section.
 */
@Composable
private fun FlowRowScope.TagFilterChips(
    state: DiscoverUiState, onTag: (String) -> Unit
) {
    state.genreOptions.forEach { tag ->
        DiscoverFilterChip(
            label = tag, selected = tag in state.query.genres, onClick = { onTag(tag) })
    }
}

/**
 * Text-only reset label for the action row's outlined button; the horizontal padding gives the
 * pill its width.
 */
@Composable
private fun ResetLabel(colors: ExtendedColors) {
    Box(
        modifier = Modifier.padding(horizontal = SpacingTokens.small), contentAlignment = Alignment.Center
    ) {
        Text(
            "重置", color = colors.textSub, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Bundles everything one surface needs so the fade content can draw it. Being a data class,
 * equality also compares the lambdas.
 */
private data class DiscoverSurfaceContent(
    val diagnostics: XfdmErrorDiagnostics?, val state: DiscoverUiState, val onRetry: () -> Unit, val errorStyle: ButtonStyle?, val onEmptyAction: () -> Unit, val columns: Int, val minWidth: Dp, val onItemClick: (Long) -> Unit, val onLoadMore: () -> Unit,

    val targetSurface: DiscoverSurface
) {
    @Composable
    fun Draw() {
        when (targetSurface) {
            // Loading and error fill the whole area. The error title appears only without
            // diagnostics, and the message falls back to fixed text when loadError is null.
            DiscoverSurface.Loading -> LoadingState(
                modifier = Modifier.fillMaxSize()
            )

            // The generic title is shown only when no diagnostics are available.
            DiscoverSurface.Error -> XfdmErrorState(
                title = if (diagnostics == null) "内容暂时没有响应" else null, message = state.loadError ?: "加载失败", modifier = Modifier.fillMaxSize(), actionLabel = "重试", onAction = onRetry, diagnostics = diagnostics, style = errorStyle
            )

            // Empty-state action goes to onEmptyAction, which DiscoverScreenContent fills from its
            // onRefresh parameter.
            DiscoverSurface.Empty -> DiscoverEmptyState(
                onClearFilters = onEmptyAction, modifier = Modifier.fillMaxSize()
            )

            // The grid gets paging flags from state, and a poster click is reduced to its item id
            // before onItemClick.
            DiscoverSurface.Grid -> DiscoverGrid(
                list = state.items, canLoadMore = state.hasMore, loadingMore = state.isLoadingMore, columns = columns, bottomInset = minWidth, onAppClick = { onItemClick(it.id) }, onLoadMore = onLoadMore
            )
        }
    }
}

/**
 * Shows a spinner, a tap-to-load pill, or an end marker, cross-fading between them.
 */
@Composable
fun DiscoverFooter(
    loading: Boolean, hasMore: Boolean, onLoadMore: () -> Unit
) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                top = SpacingTokens.medium, bottom = SpacingTokens.medium
            ), contentAlignment = Alignment.Center
    ) {
        // Loading takes priority over hasMore; for example, loading true with hasMore false still
        // shows the spinner. End appears only when neither is true.
        val state =
            if (loading) DiscoverFooterState.Loading else if (hasMore) DiscoverFooterState.LoadMore else DiscoverFooterState.End
        XfdmStateFade(
            targetState = state, contentKey = { it }) { targetFooter ->
            when (targetFooter) {
                DiscoverFooterState.Loading -> Row(
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(
                        SpacingTokens.large
                    )
                ) {
                    XfdmLoadingAnimation(size = 22.dp)
                    Text(
                        "加载中…",
                        color = colors.text3,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Loading more here needs a tap; this footer never starts a load on its own.
                DiscoverFooterState.LoadMore -> Surface(
                    modifier = Modifier.debouncedClickableNoIndication(onClick = onLoadMore), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(
                        0.7.dp, colors.stroke
                    )
                ) {
                    DiscoverLoadMoreLabel(colors)
                }

                DiscoverFooterState.End -> Text(
                    "· 已经到底了 ·",
                    color = colors.text4,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
