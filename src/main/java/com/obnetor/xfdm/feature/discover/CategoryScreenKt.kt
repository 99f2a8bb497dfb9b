/*
 * Renders a category browsing screen from a CategoryUiState. A fixed header holds back and search
 * buttons and the status and sort chips. Below it, one of four surfaces is cross-faded in: a
 * loading skeleton, an error, an empty message, or a paginated list. Every user action leaves
 * through a callback, and the screen keeps only local UI state: the predictive-back progress and
 * the list scroll state. The list asks for more pages by watching its scroll position, while its
 * footer also offers a manual load-more button, and the isSageMode and isRecentlyUpdatedMode flags
 * switch the header, summary and empty-state texts.
 */
package com.obnetor.xfdm.feature.discover

import adaptive.LocalAdaptiveInfo
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.hairlineThickness
import com.obnetor.xfdm.core.ui.component.TitleInitial
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmErrorStatusEntry
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.hueGradientBrush
import com.obnetor.xfdm.core.ui.component.titleHuePair
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus

import icons.AppIcons
import discover.DiscoverAnime
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Stateless entry point: the caller owns CategoryUiState and reacts to the callbacks. The same
 * onBack serves both the back button and a completed predictive-back gesture. errorDiagnostics and
 * errorStatusEntry only affect the error surface, and contentPadding overrides the system insets.
 */
@Composable
fun CategoryScreen(
    state: CategoryUiState,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onSearch: () -> Unit = {},
    onItemClick: (Long) -> Unit = {},
    onStatusSelect: (DiscoverStatus) -> Unit = {},
    onSortSelect: (DiscoverSort) -> Unit = {},
    onDirectionToggle: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onRetry: () -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    errorStatusEntry: XfdmErrorStatusEntry? = null,
    contentPadding: PaddingValues? = null,
) {
    // A host that has already applied insets can pass its own padding; null falls back to the
    // safe-drawing insets. The top part pads the header and the notice pill, and the bottom part
    // pads the end of the list.
    val resolvedPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topPadding = resolvedPadding.calculateTopPadding()
    val bottomPadding = resolvedPadding.calculateBottomPadding()
    val adaptive = LocalAdaptiveInfo.current
    // Compact yields Dp.Unspecified, which fillMaxWidthBounded treats as "no cap". Medium and
    // Expanded cap the column at 760dp and 840dp, and the outer Box's TopCenter alignment centres
    // it.
    val contentMaxWidth = when (adaptive.layoutType) {
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 840.dp
    }
    // Raw gesture progress from 0 to 1, written by the back handler. animatedProgress eases toward
    // it over 150ms, so the reset to 0 after a cancelled gesture slides back instead of snapping.
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    val animatedProgress by animateFloatAsState(
        targetValue = predictiveBackProgress,
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.predictiveBackEasing),
        label = "category-predictive-back-progress",
    )
    // Track the back gesture, then navigate back once it completes; the progress is always reset.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            // collect suspends for the whole gesture and returns only when the gesture flow
            // completes, meaning the back was committed. A cancelled gesture surfaces as a
            // CancellationException instead, so onBack below is skipped.
            progress.collect { event ->
                predictiveBackProgress = event.progress
            }
            // Reached only after a committed gesture, so navigation happens once per completed
            // swipe.
            onBack()
        } catch (e: CancellationException) {
            // Rethrowing keeps the handler's coroutine properly cancelled, rather than treating a
            // cancelled gesture as handled.
            throw e
        } finally {
            // Runs on both commit and cancel, so the offset and alpha return to their resting
            // values either way.
            predictiveBackProgress = 0f
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Worked example: at progress 0.5 the screen shifts 24dp right with alpha 0.94. At
                // full progress it shifts 48dp with alpha 0.88.
                translationX = animatedProgress * 48.dp.toPx()
                alpha = 1f - (animatedProgress * 0.12f)
            }
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width-bounded column. The header sits outside the state fade so it stays still while the
        // content surfaces swap below it.
        Column(
            modifier = Modifier
                .fillMaxWidthBounded(contentMaxWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header always renders from the current state, even while loading or in error, so
            // filters stay usable during those surfaces.
            CategoryHeader(
                state = state,
                topPadding = topPadding,
                onBack = onBack,
                onSearch = onSearch,
                onStatusSelect = onStatusSelect,
                onSortSelect = onSortSelect,
                onDirectionToggle = onDirectionToggle,
            )

            // Order decides the surface. Any non-empty items list falls through to List, so a
            // failing refresh or load-more keeps the loaded rows visible. Loading wins over Error
            // when both apply to an empty list. Empty needs isIdle false; an idle state with no
            // items lands on List, showing only the summary and footer. Example: isLoading false,
            // no items, errorMessage null, isIdle false → Empty.
            val surfaceState = when {
                state.isLoading && state.items.isEmpty() -> CategorySurface.Loading
                state.items.isEmpty() && state.errorMessage != null -> CategorySurface.Error
                state.items.isEmpty() && !state.isIdle -> CategorySurface.Empty
                else -> CategorySurface.List
            }
            // Cross-fades whenever surfaceState changes. The content lambda receives the surface
            // being shown, so each branch renders for the state it fades into.
            XfdmStateFade(
                surfaceState,
                Modifier.fillMaxSize(),
                { it },
            ) { targetSurface ->
                when (targetSurface) {
                    CategorySurface.Loading -> CategoryLoadingState(
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The fallback title is passed only when no diagnostics are supplied. The
                    // action button calls onRetry.
                    CategorySurface.Error -> XfdmErrorState(
                        title = if (errorDiagnostics == null) "内容暂时没有响应" else null,
                        message = state.errorMessage ?: "加载失败",
                        modifier = Modifier.fillMaxSize(),
                        painter = painterResource(AppIcons.emptyState),
                        actionLabel = "重试",
                        onAction = onRetry,
                        diagnostics = errorDiagnostics,
                        style = errorStatusEntry,
                    )
                    CategorySurface.Empty -> CategoryEmptyState(
                        state = state,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The list receives bottomPadding so its last item can scroll clear of the
                    // bottom inset.
                    CategorySurface.List -> CategoryAnimeList(
                        state = state,
                        bottomPadding = bottomPadding,
                        onItemClick = onItemClick,
                        onLoadMore = onLoadMore,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // Drawn last in the Box so it overlays the header. It sits just below the top inset and is
        // not width-bounded like the column.
        XfdmOfflineNoticePill(
            message = state.notice,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = topPadding + SpacingTokens.xSmall),
        )
    }
}

/**
 * Shows the summary, the item rows and the footer in one LazyColumn. It calls onLoadMore
 * automatically when the user scrolls near the end.
 */
@Composable
private fun CategoryAnimeList(
    state: CategoryUiState,
    bottomPadding: Dp,
    onItemClick: (Long) -> Unit,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered inside this composable, so the scroll position lives only while the List surface
    // is composed.
    val listState = rememberLazyListState()
    // Restarts the watcher whenever hasMore changes or a new listState appears. The loading flags
    // are read from the state captured when the effect was launched.
    LaunchedEffect(listState, state.hasMore) {
        // snapshotFlow re-runs this block when layoutInfo changes. distinctUntilChanged then drops
        // emissions where neither the last visible index nor the count moved, so small scrolls
        // within one row do not re-trigger.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            // With nothing visible yet the index defaults to 0, and the totalItems > 0 guard below
            // blocks that case.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // totalItemsCount counts the summary and footer items too, so it equals items.size +
            // 2.
            lastVisibleIndex to layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalItems) ->
                if (
                    state.hasMore &&
                    !state.isLoading &&
                    !state.isLoadingMore &&
                    totalItems > 0 &&
                    lastVisibleIndex >= totalItems - 3
                ) {
                    // Worked example: with 20 rows, totalItems is 22, with summary at 0, rows at
                    // 1–20 and footer at 21. The call fires once index 19 is the last visible one,
                    // which is the second-to-last row.
                    onLoadMore()
                }
            }
    }
    // The test tag lets UI tests find the list.
    LazyColumn(
        modifier = modifier.testTag("category-list"),
        state = listState,
        contentPadding = PaddingValues(
            start = SpacingTokens.medium,
            end = SpacingTokens.medium,
            bottom = SpacingTokens.large + bottomPadding,
        ),
    ) {
        // The summary is the first lazy item, so it scrolls away with the rows instead of staying
        // pinned.
        item {
            CategorySummary(state = state)
        }
        // Keying by id keeps item state and animateItem placement tied to each anime across
        // reloads. Ids must be unique within items, as LazyColumn rejects duplicate keys. The heat
        // figure is shown only when sorting by Hottest.
        items(
            state.items,
            key = { it.id },
        ) { item ->
            CategoryAnimeRow(
                item = item,
                showHeat = state.sort == DiscoverSort.Hottest,
                onClick = { onItemClick(item.id) },
                modifier = Modifier.animateItem(),
            )
        }
        // The footer is the last lazy item. Its content depends on the loading and hasMore flags.
        item {
            CategoryFooter(
                state = state,
                onLoadMore = onLoadMore,
            )
        }
    }
}

/**
 * The header layout depends on the mode flags. Plain category mode shows the "#" prefix, status
 * chips, full sort chips and a direction toggle. Sage mode hides the status chips and the toggle
 * and uses compact sort labels. Recently-updated mode shows only the title row.
 */
@Composable
private fun CategoryHeader(
    state: CategoryUiState,
    topPadding: Dp,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onStatusSelect: (DiscoverStatus) -> Unit,
    onSortSelect: (DiscoverSort) -> Unit,
    onDirectionToggle: () -> Unit,
) {
    // A slightly translucent surface with no shadow. The hairline at the bottom separates it from
    // the content.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("category-header"),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        shadowElevation = 0.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // topPadding is added inside the row, so the surface colour extends under the status
            // bar while the buttons clear it.
            Row(
                modifier = Modifier.padding(
                    start = SpacingTokens.xSmall,
                    top = topPadding + SpacingTokens.xSmall,
                    end = SpacingTokens.small,
                    bottom = SpacingTokens.xSmall,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xxSmall),
            ) {
                CategoryIconButton(
                    iconRes = AppIcons.back,
                    description = "返回",
                    onClick = onBack,
                )
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // Sage mode is tested first, so it wins if both mode flags are set. The same
                    // priority is used in the summary and the empty state.
                    val topLabel = when {
                        state.isSageMode -> "已验证账号"
                        state.isRecentlyUpdatedMode -> "列表"
                        else -> "分类"
                    }
                    Text(
                        text = topLabel,
                        color = AppTheme.colors.text4,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The "#" prefix marks a plain tag and appears only when neither special
                        // mode is active.
                        if (!state.isRecentlyUpdatedMode && !state.isSageMode) {
                            Text(
                                text = "#",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        // A blank tag falls back to the generic category label, so the title row
                        // never renders empty.
                        Text(
                            text = state.tag.ifBlank { "分类" },
                            modifier = Modifier.padding(start = SpacingTokens.tiny),
                            color = AppTheme.colors.text,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                CategoryIconButton(
                    iconRes = AppIcons.search,
                    description = "搜索",
                    onClick = onSearch,
                )
            }
            // Status filtering exists only in plain category mode.
            if (!state.isRecentlyUpdatedMode && !state.isSageMode) {
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("category-status-chips"),
                    contentPadding = PaddingValues(horizontal = SpacingTokens.medium),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                ) {
                    // Chips follow the declaration order of DiscoverStatus and are keyed by name.
                    // The selected chip is the one equal to state.status.
                    items(DiscoverStatus.entries, key = { it.name }) { status ->
                        CategoryChip(
                            label = status.label,
                            selected = status == state.status,
                            onClick = { onStatusSelect(status) },
                        )
                    }
                }
            }
            // The sort row is hidden only in recently-updated mode; sage mode keeps it with a
            // reduced set.
            if (!state.isRecentlyUpdatedMode) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = SpacingTokens.medium, vertical = SpacingTokens.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                ) {
                    Text(
                        text = "排序",
                        color = AppTheme.colors.text4,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    LazyRow(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                    ) {
                        // The local val is not in scope in its own initializer, so the right-hand
                        // sortOptions refers to the outer list. Sage mode swaps in basicSorts and
                        // pairs them with compact labels.
                        val sortOptions = if (state.isSageMode) basicSorts else sortOptions
                        items(sortOptions, key = { it.name }) { sort ->
                            CategoryChip(
                                label = if (state.isSageMode) sort.sortLabelCompact() else sort.sortLabel(),
                                selected = sort == state.sort,
                                onClick = { onSortSelect(sort) },
                            )
                        }
                    }
                    // The direction toggle shows isFiltered as its selected state. It is left out
                    // in sage mode, where the summary also omits the direction.
                    if (!state.isSageMode) {
                        CategoryDirectionChip(
                            selected = state.isFiltered,
                            onClick = onDirectionToggle,
                        )
                    }
                }
            }
            // A 0.7dp hairline closing the header. The same divider is used under each list row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.7.dp)
                    .background(AppTheme.colors.hairline),
            )
        }
    }
}

/**
 * One line giving the total count and a description of the current ordering. It appears as the
 * first list item.
 */
@Composable
private fun CategorySummary(
    state: CategoryUiState,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.small, bottom = SpacingTokens.xSmall),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // formatCount groups digits with commas, e.g. total 12345 → "12,345".
        Text(
            text = "共 ${state.total.formatCount()} 部作品",
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.text3,
            style = MaterialTheme.typography.labelMedium,
        )
        // The ordering text uses the compact sort label in sage mode. Recently-updated mode shows
        // the day window from recentlyUpdatedQuery. Otherwise it shows the full label plus a
        // direction, where isFiltered true reads as descending.
        Text(
            text = when {
                state.isSageMode -> "按${state.sort.sortLabelCompact()}"
                state.isRecentlyUpdatedMode -> "过去 ${state.recentlyUpdatedQuery.days} 天 · 最新一集"
                else -> "按${state.sort.sortLabel()} · ${if (state.isFiltered) "降序" else "升序"}"
            },
            color = AppTheme.colors.text4,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * One list entry: cover, title (two lines max), subtitle, up to three tag pills and a stats line,
 * followed by a divider.
 */
@Composable
private fun CategoryAnimeRow(
    item: DiscoverAnime,
    showHeat: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is one debounced click target without a ripple, reporting this item through
    // onClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .debouncedClickableNoIndication(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(vertical = SpacingTokens.small),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
            verticalAlignment = Alignment.Top,
        ) {
            CategoryCover(item = item)
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = AppTheme.colors.text,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = item.subtitleText(),
                    color = AppTheme.colors.text3,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the first three metaTags are shown; an empty list leaves the row empty.
                    item.metaTags.take(3).forEach { tag ->
                        CategoryTagPill(label = tag)
                    }
                }
                CategoryStatsRow(
                    item = item,
                    showHeat = showHeat,
                )
            }
        }
        // The divider is drawn under every row, including the last one before the footer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.7.dp)
                .background(AppTheme.colors.hairline),
        )
    }
}

/**
 * Optional rating and heat, side by side. Either or both may be absent, leaving the row empty.
 */
@Composable
private fun CategoryStatsRow(
    item: DiscoverAnime,
    showHeat: Boolean,
) {
    Row(
        modifier = Modifier.padding(top = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
    ) {
        // The score shows only when present and above zero, so 0.0 and null both hide the star.
        item.bangumiScore?.takeIf { it > 0.0 }?.let { rating ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xxSmall),
            ) {
                Icon(
                    painter = painterResource(AppIcons.star),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = AppTheme.colors.warn,
                )
                // One decimal place, e.g. 7.86 → "7.9".
                Text(
                    text = rating.formatRatingText(),
                    color = AppTheme.colors.warn,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // The heat value uses the compact formatter, e.g. 12345 views → "1.2万".
        if (showHeat) {
            Text(
                text = "热度 ${item.viewCount.formatCompactCount()}",
                color = AppTheme.colors.text3,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}

/**
 * The footer shows one of three things, by priority: a spinner while loading more, a manual
 * load-more button if more pages exist, or an end marker when total > 0. Otherwise the box stays
 * empty.
 */
@Composable
private fun CategoryFooter(
    state: CategoryUiState,
    onLoadMore: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.medium, bottom = SpacingTokens.small),
        contentAlignment = Alignment.Center,
    ) {
        when {
            state.isLoadingMore -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                ) {
                    XfdmLoadingAnimation(size = 22.dp)
                    Text(
                        text = "加载中…",
                        color = AppTheme.colors.text3,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            state.hasMore -> {
                // The manual button calls the same onLoadMore as the scroll watcher. It covers
                // lists too short to scroll near the end.
                Surface(
                    modifier = Modifier.debouncedClickableNoIndication(onClick = onLoadMore),
                    shape = CircleShape,
                    color = Color.Transparent,
                    border = BorderStroke(0.7.dp, AppTheme.colors.textThin),
                ) {
                    Text(
                        text = "加载更多",
                        modifier = Modifier.padding(horizontal = SpacingTokens.xSmall, vertical = SpacingTokens.small),
                        color = AppTheme.colors.text,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            state.total > 0 -> {
                Text(
                    text = "· 已经到底啦 ·",
                    color = AppTheme.colors.text4,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * A selectable pill shared by the status and sort rows. It is internal so other screens in the
 * module can reuse it.
 */
@Composable
internal fun CategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Background and border animate together over 150ms when the selection changes.
    val containerColor by animateColorAsState(
        targetValue = if (selected) colors.accentSoft else MaterialTheme.colorScheme.surfaceVariant,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.standardEasing,
        ),
        label = "category-chip-color",
    )
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.accentLine else Color.Transparent,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.standardEasing,
        ),
        label = "category-chip-border",
    )
    // The 1dp border is always drawn and is only transparent when unselected. This keeps the chip
    // size constant as selection toggles.
    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = SpacingTokens.medium, vertical = SpacingTokens.xSmall),
            color = if (selected) MaterialTheme.colorScheme.primary else colors.text2,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A toggle showing the current direction. selected true shows the descending text and icon, false
 * the ascending ones. Clicking only reports the tap.
 */
@Composable
private fun CategoryDirectionChip(
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.debouncedClickableNoIndication(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(start = SpacingTokens.small, top = SpacingTokens.xSmall, end = SpacingTokens.small, bottom = SpacingTokens.xSmall),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xxSmall),
        ) {
            Text(
                text = if (selected) "降序" else "升序",
                color = AppTheme.colors.text2,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Icon(
                painter = painterResource(if (selected) AppIcons.sortDescending else AppIcons.sortAscending),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = AppTheme.colors.text3,
            )
        }
    }
}

/**
 * A small static label used for metaTags in item rows.
 */
@Composable
private fun CategoryTagPill(
    label: String,
) {
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = SpacingTokens.xSmall, vertical = SpacingTokens.xxSmall),
            color = AppTheme.colors.text3,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * A fixed 62×89dp cover with rounded corners and a hairline border. The skeleton row uses the same
 * size so swapping surfaces does not shift the layout.
 */
@Composable
private fun CategoryCover(item: DiscoverAnime) {
    val colors = AppTheme.colors
    val shape = MaterialTheme.shapes.medium
    Box(
        modifier = Modifier
            .width(62.dp)
            .height(89.dp)
            .clip(shape)
            .border(BorderStroke(hairlineThickness, colors.textThin), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both gradient hues are derived from the title, so the fallback colour depends only on
        // item.title.
        val (hue1, hue2) = titleHuePair(item.title)
        // The trailing lambda supplies the fallback content for the cover slot.
        XfdmCoverImage(
            item.title,
            item.coverUrl,
            Modifier.matchParentSize(),
        ) {
            // Gradient fallback with the title initial, shown behind the cover image.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(hueGradientBrush(hue1, 0.62f, 0.56f, hue2, 0.58f, 0.38f)),
            )
            // The title initial is anchored bottom-right with a 1dp inset, over the gradient.
            TitleInitial(
                item.title,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 1.dp, bottom = 1.dp),
                44.sp,
                0.18f,
            )
        }
    }
}

/**
 * A skeleton that mirrors the list: a 96×14dp bar in place of the summary, then five placeholder
 * rows.
 */
@Composable
private fun CategoryLoadingState(
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = SpacingTokens.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .padding(top = SpacingTokens.small, bottom = SpacingTokens.xSmall)
                .width(96.dp)
                .height(14.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        repeat(5) {
            CategorySkeletonRow()
        }
    }
}

/**
 * Its sizes and spacing copy CategoryAnimeRow, so the fade to the real list keeps roughly the same
 * geometry.
 */
@Composable
private fun CategorySkeletonRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.small),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.Top,
    ) {
        SkeletonBox(
            modifier = Modifier
                .width(62.dp)
                .height(89.dp),
            shape = MaterialTheme.shapes.medium,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(top = SpacingTokens.xSmall),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // The four bars stand in for the title, subtitle, tag-pill row and stats line, with
            // widths as fractions of the text column.
            SkeletonBox(modifier = Modifier.fillMaxWidth(0.66f).height(15.dp))
            SkeletonBox(modifier = Modifier.fillMaxWidth(0.42f).height(11.dp))
            SkeletonBox(modifier = Modifier.width(96.dp).height(19.dp), shape = MaterialTheme.shapes.extraSmall)
            SkeletonBox(modifier = Modifier.fillMaxWidth(0.54f).height(11.dp))
        }
    }
}

/**
 * A clipped surfaceVariant block. It defaults to the extra-small shape unless a caller passes
 * another.
 */
@Composable
private fun SkeletonBox(
    modifier: Modifier,
    shape: Shape = MaterialTheme.shapes.extraSmall,
) {
    Box(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    )
}

/**
 * The title and subtitle follow the same priority: sage mode, then recently-updated mode, then an
 * Ongoing status filter, then a generic fallback for every other status.
 */
@Composable
private fun CategoryEmptyState(
    state: CategoryUiState,
    modifier: Modifier = Modifier,
) {
    CategoryMessageState(
        title = when {
            state.isSageMode -> "专区暂时还没有作品"
            state.isRecentlyUpdatedMode -> "最近还没有更新"
            state.status == DiscoverStatus.Ongoing -> "该分类下暂无连载中作品"
            else -> "该分类内容即将上线"
        },
        subtitle = when {
            state.isSageMode -> "稍后再来看看新内容"
            state.isRecentlyUpdatedMode -> "稍后再来看看新集入库情况"
            state.status == DiscoverStatus.Ongoing -> "换个筛选条件看看，或稍后再来"
            else -> "内容筹备中 · 占位"
        },
        modifier = modifier,
    )
}

/**
 * A centred column with an icon, a bold title and a muted subtitle, padded so long text wraps
 * inside the margins.
 */
@Composable
private fun CategoryMessageState(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = SpacingTokens.xLarge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CategoryMessageIcon()
        Text(
            text = title,
            modifier = Modifier.padding(top = SpacingTokens.medium),
            color = AppTheme.colors.text2,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = SpacingTokens.xxSmall),
            color = AppTheme.colors.text4,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A 66dp circular badge holding the empty-state icon.
 */
@Composable
private fun CategoryMessageIcon() {
    Box(
        modifier = Modifier
            .size(66.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(AppIcons.emptyState),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = AppTheme.colors.text4,
        )
    }
}

/**
 * A 38dp circular tap target with a shorter 150ms debounce than the default. The description
 * doubles as the icon's accessibility label.
 */
@Composable
private fun CategoryIconButton(
    iconRes: Int,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .debouncedClickableNoIndication(debounceMillis = 150L, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = AppTheme.colors.text,
        )
    }
}

/**
 * Status text, first match wins. A movie format is checked before isFinished, so a finished movie
 * still shows the movie label. A finished item uses totalEpisodes, else currentEpisodes, e.g.
 * total null with current 12 → "全 12 集". An ongoing item with 5 of 12 episodes → "更新至 5 / 12 集".
 */
private fun DiscoverAnime.itemStatusText(): String {
    return when {
        format?.lowercase(Locale.US) == "movie" -> "剧场版"
        isFinished -> {
            val total = (totalEpisodes ?: currentEpisodes)
            if (total != null) "全 $total 集" else "已完结"
        }
        currentEpisodes != null && totalEpisodes != null -> "更新至 $currentEpisodes / $totalEpisodes 集"
        currentEpisodes != null -> "更新至 $currentEpisodes 集"
        else -> "连载中"
    }
}

/**
 * Null parts are dropped before joining. Example: year 2023, format "tv", finished with 12
 * episodes → "2023 · TV · 全 12 集". The status text is never null, so the result is never empty.
 */
private fun DiscoverAnime.subtitleText(): String {
    return listOfNotNull(
        releaseYear?.toString(),
        format?.uppercase(Locale.US),
        itemStatusText(),
    ).joinToString(" · ")
}

/**
 * Only Comprehensive gets a custom full label; every other sort uses its own label.
 */
internal fun DiscoverSort.sortLabel(): String {
    return when (this) {
        DiscoverSort.Comprehensive -> "综合"
        else -> label
    }
}

/**
 * The compact set maps Comprehensive and Rating explicitly and every other sort to the
 * recently-updated text.
 */
internal fun DiscoverSort.sortLabelCompact(): String {
    return when (this) {
        DiscoverSort.Comprehensive -> "新收录"
        DiscoverSort.Rating -> "评分"
        else -> "最近更新"
    }
}

/**
 * Locale.US fixes the comma grouping regardless of the device locale.
 */
private fun Long.formatCount(): String = String.format(Locale.US, "%,d", this)

/**
 * Counts below 10,000 print as-is, e.g. 9999 → "9999". Larger counts are shown in units of 10,000
 * with the "万" suffix: 12345 → "1.2万", 1,500,000 → "150万". Negative values take the plain toString
 * branch.
 */
private fun Long.formatCompactCount(): String {
    return when {
        this >= 10_000L -> {
            val value = this / 10_000.0
            val pattern = if (this >= 1_000_000L) "%.0f万" else "%.1f万"
            String.format(Locale.US, pattern, value)
        }
        else -> this.toString()
    }
}

/**
 * Locale.US keeps the decimal separator a dot on every device.
 */
private fun Double.formatRatingText(): String = String.format(Locale.US, "%.1f", this)

// An unspecified max width (compact layout) fills the available width without a cap.
private fun Modifier.fillMaxWidthBounded(maxWidth: Dp): Modifier {
    // Dp.Unspecified is backed by NaN, which is how the compact layout is recognised here.
    return if (maxWidth.value.isNaN()) {
        fillMaxWidth()
    } else {
        // widthIn comes before fillMaxWidth, so the fill is clamped to maxWidth rather than taking
        // the full parent width.
        widthIn(max = maxWidth).fillMaxWidth()
    }
}
