/*
 * Lays out a stateless ranking screen: every value comes from RankingUiState and every user action
 * leaves through a callback. RankingScreen stacks a top bar with kind tabs, a row of type chips
 * and a pull-to-refresh area. Inside that area one of four surfaces is chosen: loading, error,
 * empty or content. The content surface is a lazy list with an optional inline error notice, a
 * podium for the first three items, rows for the rest and a count footer. Private formatting
 * helpers turn each RankingAnime into metric, episode, media-type and cover-placeholder text, with
 * different output for each RankingKind.
 */
package com.obnetor.xfdm.feature.ranking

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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import adaptive.LocalAdaptiveInfo

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.XfdmErrorStyle
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmOfflineNoticePill
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.XfdmTopBarActionButton
import com.obnetor.xfdm.core.ui.component.xfdmClickable
import com.obnetor.xfdm.domain.model.ranking.RankingKind

import theme.XfdmMotion
import theme.XfdmSpacing
import theme.XfdmTheme

import icons.XfdmIcons

import ranking.RankingAnime

import util.roundCount

import java.util.Locale

/**
 * Fixed left-to-right order of the kind tabs in the top bar. Each entry is keyed by kind.key in a
 * LazyRow, so those keys must stay distinct; LazyRow rejects duplicate keys at runtime.
 */
private val rankingTabs = listOf(
    RankingKindSpec(RankingKind.TrendingWeek, "热度"),
    RankingKindSpec(RankingKind.Rating, "评分"),
    RankingKindSpec(RankingKind.Rising, "飙升"),
    RankingKindSpec(RankingKind.HiddenGem, "宝藏"),
    RankingKindSpec(RankingKind.DanmakuHeat, "弹幕"),
)

/**
 * The Box holds two children: the main column, and the offline notice pill added after it, which
 * therefore draws on top of the column. Selection, loading and error flags are only read here;
 * nothing is changed locally, so the caller must feed back a new state after onKindClick,
 * onTypeClick and the other callbacks.
 */
@Composable
fun RankingScreen(
    state: RankingUiState,
    modifier: Modifier = Modifier,
    onKindClick: (RankingKind) -> Unit = {},
    onTypeClick: (RankingTypeFilter) -> Unit = {},
    onSearchClick: () -> Unit = {},
    onSecondaryClick: () -> Unit = {},
    refreshEnabled: Boolean = false,
    onSubjectClick: (Long) -> Unit = {},
    onRetryClick: () -> Unit = {},
    onRefreshClick: () -> Unit = {},
    errorDiagnostics: XfdmErrorDiagnostics? = null,
    errorStyle: XfdmErrorStyle? = null,
    contentPadding: PaddingValues? = null,
) {
    val windowInfo = LocalAdaptiveInfo.current
    // A null contentPadding falls back to the safe-drawing insets. Only the top and bottom parts
    // are used: the top part goes to the top bar and the pill, and the bottom part goes to the
    // list's bottom padding.
    val actualContentPadding = contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    // Caps the column width by layout type. Compact yields Dp.Unspecified, which contentMaxWidth
    // turns into plain full width, so phones are never capped.
    val contentMaxWidth = when (windowInfo.layoutType) {
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // TopCenter alignment centres the capped column when the window is wider than the cap, for
        // example a 760.dp column in a wider Medium window.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .contentMaxWidth(contentMaxWidth)
                .fillMaxHeight(),
        ) {
            RankingTopBar(
                kind = state.selectedKind,
                topPadding = actualContentPadding.calculateTopPadding(),
                onKindClick = onKindClick,
                onSearchClick = onSearchClick,
                onSecondaryClick = onSecondaryClick,
                refreshEnabled = refreshEnabled,
                modifier = Modifier.testTag("ranking-top-bar"),
            )
            RankingTypeTabs(
                state = state,
                onTypeClick = onTypeClick,
                modifier = Modifier.testTag("ranking-type-tabs"),
            )
            // Only the surface area sits inside the refresh box, so the top bar and type chips
            // stay fixed while the user pulls.
            XfdmPullToRefreshBox(
                refreshing = state.isRefreshing,
                onRefresh = onRefreshClick,
                modifier = Modifier.fillMaxSize(),
            ) {
                // The order of checks decides the surface. Loading wins over everything. The error
                // surface appears only when there are no items; an error with existing items falls
                // through to Content, where it is shown as an inline notice. For example,
                // isLoading false, three items and an errorMessage set gives Content with the
                // notice above the podium.
                val surface = when {
                    state.isLoading -> RankingSurface.Loading
                    state.items.isEmpty() && state.errorMessage != null -> RankingSurface.Error
                    state.items.isEmpty() -> RankingSurface.Empty
                    else -> RankingSurface.Content
                }
                // contentKey returns the enum value itself, so each surface is its own fade target
                // and a change of surface is animated.
                XfdmStateFade(
                    targetState = surface,
                    modifier = Modifier.fillMaxSize(),
                    contentKey = { it },
                ) { targetSurface ->
                    when (targetSurface) {
                        RankingSurface.Loading -> RankingLoadingState(Modifier.fillMaxSize())
                        // The title is given only when no diagnostics are passed; with diagnostics
                        // it is null. The message falls back to a fixed string if errorMessage is
                        // null when this branch is drawn.
                        RankingSurface.Error -> XfdmErrorState(
                            title = if (errorDiagnostics == null) "榜单暂时没有响应" else null,
                            message = state.errorMessage ?: "加载失败",
                            modifier = Modifier.fillMaxSize(),
                            actionLabel = "重试",
                            onAction = onRetryClick,
                            diagnostics = errorDiagnostics,
                            style = errorStyle,
                        )

                        RankingSurface.Empty -> RankingEmptyState(Modifier.fillMaxSize())
                        // The bottom inset is passed down so the end of the list can scroll past
                        // the system bars.
                        RankingSurface.Content -> RankingContent(
                            state = state,
                            bottomPadding = actualContentPadding.calculateBottomPadding(),
                            onSubjectClick = onSubjectClick,
                        )
                    }
                }
            }
        }
        // Placed below the top inset plus sm spacing, so it overlaps the top bar area rather than
        // the status bar.
        XfdmOfflineNoticePill(
            message = state.notice,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = actualContentPadding.calculateTopPadding() + XfdmSpacing.sm),
        )
    }
}

/**
 * Draws a title row with a search button and a secondary action, then a horizontally scrolling row
 * of kind tabs. A tab counts as selected when its spec.kind equals kind; if kind is not in
 * rankingTabs, no tab is selected.
 */
@Composable
private fun RankingTopBar(
    kind: RankingKind,
    topPadding: Dp,
    onKindClick: (RankingKind) -> Unit,
    onSearchClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    refreshEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    // A surface at 0.96 alpha with no shadow lets a little of the background show through.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        shadowElevation = 0.dp,
    ) {
        // The top padding is the caller's inset plus lg spacing, because this bar is the part of
        // the screen that absorbs the top system inset.
        Column(
            modifier = Modifier
                .padding(
                    start = XfdmSpacing.screenEdge,
                    top = topPadding + XfdmSpacing.lg,
                    end = XfdmSpacing.screenEdge,
                    bottom = XfdmSpacing.sm,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(XfdmIcons.ranking),
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = "排行榜",
                    modifier = Modifier.padding(start = XfdmSpacing.sm),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.weight(1f))
                IconButton(
                    onClick = onSearchClick,
                    modifier = Modifier.size(38.dp),
                ) {
                    Icon(
                        painter = painterResource(XfdmIcons.search),
                        contentDescription = "搜索",
                        modifier = Modifier.size(21.dp),
                        tint = colors.textEmphasis,
                    )
                }
                // The secondary action is enabled only when refreshEnabled is true; taps go to
                // onSecondaryClick.
                XfdmTopBarActionButton(
                    onClick = onSecondaryClick,
                    modifier = Modifier.size(38.dp),
                    enabled = refreshEnabled,
                )
            }
            // Only end padding is set, because the surrounding Column already insets the start by
            // screenEdge; the end padding lets the last tab scroll clear of the edge.
            LazyRow(
                modifier = Modifier.padding(top = XfdmSpacing.md),
                contentPadding = PaddingValues(end = XfdmSpacing.screenEdge),
                horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.lg),
            ) {
                items(
                    items = rankingTabs,
                    key = { it.kind.key },
                ) { spec ->
                    RankingKindTab(
                        spec = spec,
                        selected = spec.kind == kind,
                        onClick = { onKindClick(spec.kind) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one chip per entry of RankingTypeCatalog.filters. A chip is selected when its typeId
 * equals that of state.selectedType, including the case where both are null.
 */
@Composable
private fun RankingTypeTabs(
    state: RankingUiState,
    onTypeClick: (RankingTypeFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            start = XfdmSpacing.screenEdge,
            top = XfdmSpacing.sm,
            end = XfdmSpacing.screenEdge,
            bottom = XfdmSpacing.md,
        ),
        horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.sm),
    ) {
        // A null typeId is keyed as -1L. This works only while at most one filter has a null
        // typeId and no filter uses -1 as a real id; otherwise the keys would collide.
        items(
            items = RankingTypeCatalog.filters,
            key = { it.typeId ?: -1L },
        ) { filter ->
            RankingTypeChip(
                filter = filter,
                selected = state.selectedType.typeId == filter.typeId,
                onClick = { onTypeClick(filter) },
            )
        }
    }
}

/**
 * When selected flips, the background and border colours animate over 150 ms toward their targets.
 * The unselected border is transparent, but the stroke stays 1.dp wide, so the chip keeps the same
 * size in both states.
 */
@Composable
internal fun RankingTypeChip(
    filter: RankingTypeFilter,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = XfdmTheme.colors
    val selectedBackground = if (selected) {
        colors.selectedContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val background by animateColorAsState(
        targetValue = selectedBackground,
        animationSpec = tween(150, easing = XfdmMotion.standardEasing),
        label = "ranking-type-chip-color",
    )
    val border by animateColorAsState(
        targetValue = if (selected) colors.accentBorder else Color.Transparent,
        animationSpec = tween(150, easing = XfdmMotion.standardEasing),
        label = "ranking-type-chip-border",
    )
    // sizeIn sets minimums of 52×34 dp; longer labels still widen the chip.
    Surface(
        modifier = Modifier
            .sizeIn(minWidth = 52.dp, minHeight = 34.dp)
            .xfdmClickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = background,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = XfdmSpacing.md, vertical = XfdmSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = filter.label,
                color = if (selected) MaterialTheme.colorScheme.primary else colors.textEmphasis,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Shows a label over a 22×3 dp gradient bar. The bar is always laid out and only its alpha
 * changes, so switching tabs never changes the tab's height.
 */
@Composable
internal fun RankingKindTab(
    spec: RankingKindSpec,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = XfdmTheme.colors
    Column(
        modifier = Modifier
            .sizeIn(minWidth = 44.dp, minHeight = 32.dp)
            .xfdmClickable(onClick = onClick)
            .padding(top = XfdmSpacing.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = spec.label,
            color = if (selected) colors.textPrimary else colors.textSecondary,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        // Alpha animates between 0 and 1 over 220 ms; unselected tabs keep the bar fully
        // transparent.
        val indicatorAlpha by animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec = tween(220, easing = XfdmMotion.standardEasing),
            label = "ranking-kind-indicator-alpha",
        )
        Box(
            modifier = Modifier
                .padding(top = XfdmSpacing.sm)
                .width(22.dp)
                .height(3.dp)
                .alpha(indicatorAlpha)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(colors.brandGradient)),
        )
    }
}

/**
 * Builds the lazy list in a fixed order: error notice, podium, remaining rows, then footer. The
 * bottom content padding is 112.dp plus the bottom inset passed in, so the footer can scroll above
 * both.
 */
@Composable
private fun RankingContent(
    state: RankingUiState,
    bottomPadding: Dp,
    onSubjectClick: (Long) -> Unit,
) {
    val animeList = state.items
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("ranking-list"),
        contentPadding = PaddingValues(
            start = XfdmSpacing.screenEdge,
            top = XfdmSpacing.xs,
            end = XfdmSpacing.screenEdge,
            bottom = 112.dp + bottomPadding,
        ),
    ) {
        // This branch is reached only when items are present (see the surface choice in
        // RankingScreen), so stale results stay visible with the message above them.
        if (state.errorMessage != null) {
            item {
                RankingInlineNotice(
                    text = state.errorMessage,
                    modifier = Modifier.padding(bottom = XfdmSpacing.md),
                )
            }
        }
        // The podium needs at least three items. With ten items the podium shows the first three
        // and seven rows follow; with one or two items there is no podium, and every item becomes
        // a row.
        if (animeList.size >= 3) {
            item {
                RankingPodium(
                    items = animeList.take(3),
                    kind = state.selectedKind,
                    onClick = onSubjectClick,
                    modifier = Modifier.padding(top = XfdmSpacing.xs, bottom = XfdmSpacing.lg),
                )
            }
        }
        // The top three are shown on the podium, so the list starts after them.
        val listItems = animeList.drop(if (animeList.size >= 3) 3 else 0)
        // Rows are keyed by anime.id, so ids must be unique within the list to avoid duplicate-key
        // failures.
        items(
            items = listItems,
            key = { it.id },
        ) { anime ->
            RankingAnimeRow(
                anime = anime,
                kind = state.selectedKind,
                onClick = { onSubjectClick(anime.id) },
            )
        }
        // The footer counts every item, including those on the podium; ten items show 10.
        item {
            Text(
                text = "已展示 ${animeList.size} 部 · 榜单每 30 分钟刷新",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = XfdmSpacing.lg, bottom = XfdmSpacing.xs),
                color = XfdmTheme.colors.textTertiary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Orders the cards as second, first, third from left to right. Bottom alignment lets the centre
 * card, with its extra crown icon, stand taller. Items 0, 1 and 2 are indexed directly, so fewer
 * than three entries would throw; RankingContent's size check guards this. The rank passed is the
 * podium position, not anime.rank.
 */
@Composable
private fun RankingPodium(
    items: List<RankingAnime>,
    kind: RankingKind,
    onClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.md, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Bottom,
    ) {
        RankingPodiumCard(
            anime = items[1],
            kind = kind,
            rank = 2,
            isFirst = false,
            onClick = { onClick(items[1].id) },
            modifier = Modifier.weight(1f),
        )
        // The weights are 1, 1.18 and 1, so the centre card gets about 1.18 / 3.18 ≈ 37% of the
        // row width left after spacing.
        RankingPodiumCard(
            anime = items[0],
            kind = kind,
            rank = 1,
            isFirst = true,
            onClick = { onClick(items[0].id) },
            modifier = Modifier.weight(1.18f),
        )
        RankingPodiumCard(
            anime = items[2],
            kind = kind,
            rank = 3,
            isFirst = false,
            onClick = { onClick(items[2].id) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Layers the cover, a darkening gradient, a rank badge at the top start and, for kinds other than
 * TrendingWeek, a metric pill at the bottom start. A title and meta line sit below the cover.
 * isFirst raises the shadow, border width, placeholder glyph size, padding and text weight.
 */
@Composable
private fun RankingPodiumCard(
    anime: RankingAnime,
    kind: RankingKind,
    rank: Int,
    isFirst: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    val shape = MaterialTheme.shapes.medium
    Column(
        modifier = modifier
            .testTag("ranking-podium-card-$rank")
            .xfdmClickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (isFirst) {
            Icon(
                painter = painterResource(XfdmIcons.firstPlace),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = XfdmSpacing.sm)
                    .size(25.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The 0.72 aspect ratio makes the cover taller than wide. The shadow is applied before
        // clip with clip = false, so it spreads outside the rounded shape while the cover and
        // overlays are cut to it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .shadow(
                    elevation = if (isFirst) 9.dp else 3.dp,
                    shape = shape,
                    clip = false,
                )
                .clip(shape)
                .border(
                    width = if (isFirst) 1.5.dp else 0.7.dp,
                    color = if (isFirst) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.72f)
                    } else {
                        colors.outline
                    },
                    shape = shape,
                ),
        ) {
            RankingCover(
                anime = anime,
                radius = if (isFirst) 108.dp else 88.dp,
                modifier = Modifier.matchParentSize(),
            )
            // The gradient runs from transparent through 8% to 66% scrim, top to bottom, darkening
            // the lower part where the pill and badge text need contrast.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                colors.scrim.copy(alpha = 0.08f),
                                colors.scrim.copy(alpha = 0.66f),
                            ),
                        ),
                    ),
            )
            RankingBadge(
                rank = rank,
                isFirst = isFirst,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(XfdmSpacing.sm),
            )
            // TrendingWeek cards omit the pill; list rows still show their metric.
            if (kind != RankingKind.TrendingWeek) {
                RankingMetricPill(
                    anime = anime,
                    kind = kind,
                    rank = rank,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(if (isFirst) XfdmSpacing.md else XfdmSpacing.sm),
                )
            }
        }
        // A fixed 40.dp height keeps one-line and two-line titles the same height, so the three
        // bottom-aligned cards line up.
        Text(
            text = anime.title,
            modifier = Modifier
                .padding(top = XfdmSpacing.sm)
                .height(40.dp),
            color = colors.textPrimary,
            fontWeight = if (isFirst) FontWeight.ExtraBold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = if (isFirst) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelLarge,
        )
        Text(
            text = metaLine(anime),
            modifier = Modifier.padding(top = XfdmSpacing.xxs),
            color = colors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shows one list entry: the rank from anime.rank (not the list position), a 46×62 dp cover
 * thumbnail, the title, a media-type tag, the meta line, an optional star score, and the kind's
 * metric at the end.
 */
@Composable
internal fun RankingAnimeRow(
    anime: RankingAnime,
    kind: RankingKind,
    onClick: () -> Unit,
) {
    val colors = XfdmTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 84.dp)
            .testTag("ranking-row-${anime.id}")
            .xfdmClickable(onClick = onClick)
            .padding(vertical = XfdmSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = anime.rank.toString(),
            modifier = Modifier.width(24.dp),
            color = colors.textTertiary,
            fontWeight = FontWeight.ExtraBold,
            fontStyle = FontStyle.Italic,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        Box(
            modifier = Modifier
                .size(width = 46.dp, height = 62.dp)
                .clip(MaterialTheme.shapes.small)
                .border(0.7.dp, colors.outline, MaterialTheme.shapes.small),
        ) {
            RankingCover(
                anime = anime,
                radius = 44.dp,
                modifier = Modifier.matchParentSize(),
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = anime.title,
                modifier = Modifier.testTag("ranking-row-title-${anime.id}"),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.padding(top = XfdmSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        text = mediaTypeLabel(anime),
                        modifier = Modifier.padding(horizontal = XfdmSpacing.sm, vertical = XfdmSpacing.xxs),
                        color = colors.textSecondary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // weight(1f, fill = false) lets the meta text shrink and ellipsize before it
                // pushes the score out, without claiming spare space when it is short.
                Text(
                    text = metaLine(anime),
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The star score is skipped for Rating, because the end metric already shows the
                // score; a null bangumiScore shows nothing.
                if (kind != RankingKind.Rating) {
                    anime.bangumiScore?.let { score ->
                        val secondColor = colors.rating
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.xxs),
                        ) {
                            Icon(
                                painter = painterResource(XfdmIcons.star),
                                contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                tint = secondColor,
                            )
                            Text(
                                text = formatScore(score),
                                color = secondColor,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
        // Passing anime.rank means Rising and HiddenGem labels show the item's own rank, not its
        // index in the list.
        RankingMetricText(
            anime = anime,
            kind = kind,
            rank = anime.rank,
            modifier = Modifier.padding(start = XfdmSpacing.sm),
        )
    }
}

/**
 * Passes title and coverUrl to XfdmCoverImage along with placeholder content. The placeholder is a
 * two-colour gradient whose hues come from the title, with a faint large first character in the
 * corner. The radius value is reused as both font size and line height in sp, for example 108.dp
 * becomes 108.sp.
 */
@Composable
private fun RankingCover(
    anime: RankingAnime,
    radius: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    // The same title always yields the same hues, so a given entry keeps its placeholder colours
    // across recompositions and screens.
    val (hue1, hue2) = coverHues(anime.title)
    XfdmCoverImage(
        anime.title,
        anime.coverUrl,
        modifier,
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.hsv(hue1, 0.60f, 0.70f),
                            Color.hsv(hue2, 0.56f, 0.44f),
                        ),
                    ),
                ),
        )
        Text(
            text = coverInitial(anime.title),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = XfdmSpacing.xxs),
            color = colors.onScrim.copy(alpha = 0.17f),
            fontSize = radius.value.sp,
            fontWeight = FontWeight.Black,
            lineHeight = radius.value.sp,
        )
    }
}

/**
 * Picks a colour per kind. The star icon and the larger titleMedium style appear only for Rating.
 * A caption line is added only when metricCaption returns a value, which here happens only for
 * DanmakuHeat.
 */
@Composable
private fun RankingMetricText(
    anime: RankingAnime,
    kind: RankingKind,
    rank: Int,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    val valueColor = when (kind) {
        RankingKind.Rating -> colors.rating
        RankingKind.TrendingWeek -> colors.textPrimary
        RankingKind.Rising, RankingKind.HiddenGem -> colors.highlight
        RankingKind.DanmakuHeat -> colors.danmaku
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.xs),
        ) {
            if (kind == RankingKind.Rating) {
                Icon(
                    painter = painterResource(XfdmIcons.star),
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = valueColor,
                )
            }
            Text(
                text = metricValueText(anime, kind, rank),
                color = valueColor,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                style = if (kind == RankingKind.Rating) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            )
        }
        metricCaption(anime, kind)?.let { caption ->
            Text(
                text = caption,
                modifier = Modifier.padding(top = XfdmSpacing.xxs),
                color = colors.textTertiary,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Shows the same value text as RankingMetricText, but on a 44% scrim capsule in onScrim colours,
 * with the caption placed inline after the value instead of below it.
 */
@Composable
private fun RankingMetricPill(
    anime: RankingAnime,
    kind: RankingKind,
    rank: Int,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = colors.scrim.copy(alpha = 0.44f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = XfdmSpacing.sm, vertical = XfdmSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(XfdmSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (kind == RankingKind.Rating) {
                Icon(
                    painter = painterResource(XfdmIcons.star),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = colors.onScrim,
                )
            }
            Text(
                text = metricValueText(anime, kind, rank),
                color = colors.onScrim,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            metricCaption(anime, kind)?.let { caption ->
                Text(
                    text = caption,
                    color = colors.onScrim.copy(alpha = 0.84f),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Rank 1 gets the brand gradient and rank 3 the rating gradient. Every other rank, which on the
 * podium means rank 2, gets a flat fill built as a two-stop gradient of one colour so that all
 * branches produce a Brush. Text colour comes from badgeTextColor to contrast with each fill.
 */
@Composable
private fun RankingBadge(
    rank: Int,
    isFirst: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    val background = when {
        isFirst -> Brush.horizontalGradient(colors.brandGradient)
        rank == 3 -> Brush.linearGradient(listOf(colors.rating, colors.ratingDeep))
        else -> Brush.linearGradient(
            listOf(
                colors.onScrim.copy(alpha = 0.94f),
                colors.onScrim.copy(alpha = 0.94f),
            ),
        )
    }
    Box(
        modifier = modifier
            .size(if (isFirst) 26.dp else 22.dp)
            .clip(MaterialTheme.shapes.small)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = rank.toString(),
            color = badgeTextColor(isFirst, rank, colors.onScrim, colors.scrim),
            fontWeight = FontWeight.ExtraBold,
            fontStyle = FontStyle.Italic,
            style = if (isFirst) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Shows errorMessage above existing results as a bordered, full-width block in the notice colours.
 */
@Composable
private fun RankingInlineNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = XfdmTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.noticeContainer,
        border = BorderStroke(0.7.dp, colors.accentBorder),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = XfdmSpacing.md, vertical = XfdmSpacing.sm),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Uses the same 112.dp bottom padding as the content list, which shifts the centred spinner and
 * label upward.
 */
@Composable
private fun RankingLoadingState(
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(bottom = 112.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        XfdmLoadingAnimation(
            size = 48.dp,
        )
        Text(
            text = "榜单加载中",
            modifier = Modifier.padding(top = XfdmSpacing.md),
            color = XfdmTheme.colors.textSecondary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shown when loading has finished with no items and no error message.
 */
@Composable
private fun RankingEmptyState(
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = XfdmSpacing.screenEdge, vertical = XfdmSpacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂时没有榜单内容",
            color = XfdmTheme.colors.textEmphasis,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = "换个分类看看",
            modifier = Modifier.padding(top = XfdmSpacing.xs),
            color = XfdmTheme.colors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Joins the release year and episode label with " · ", dropping nulls. When both are null the
 * result is empty, and ifBlank falls back to the media-type label. For example, no year and an
 * unfinished entry with 5 of 12 episodes gives "5/12 集".
 */
private fun metaLine(anime: RankingAnime): String {
    val metaParts = listOfNotNull(
        anime.releaseYear?.toString(),
        episodeLabel(anime),
    )
    return metaParts.joinToString(" · ").ifBlank { mediaTypeLabel(anime) }
}

/**
 * For finished entries, totalEpisodes is preferred, then currentEpisodes, then a plain finished
 * label. For unfinished entries, having both counts gives "current/total", otherwise whichever one
 * exists is used. For example, finished with total null and current 24 gives "全 24 集"; with
 * neither count and unfinished, the result is null.
 */
private fun episodeLabel(anime: RankingAnime): String? {
    return when {
        anime.isFinished && anime.totalEpisodes != null -> "全 ${anime.totalEpisodes} 集"
        anime.isFinished && anime.currentEpisodes != null -> "全 ${anime.currentEpisodes} 集"
        anime.isFinished -> "已完结"
        anime.currentEpisodes != null && anime.totalEpisodes != null -> "${anime.currentEpisodes}/${anime.totalEpisodes} 集"
        anime.currentEpisodes != null -> "更新至 ${anime.currentEpisodes} 集"
        anime.totalEpisodes != null -> "全 ${anime.totalEpisodes} 集"
        else -> null
    }
}

/**
 * Lowercases format with Kotlin's locale-independent lowercase, so "TV" and "tv" both map to "TV".
 * An unmapped format such as "ova" becomes null and falls through to animeType's name if it is not
 * blank, then to a fixed default.
 */
private fun mediaTypeLabel(anime: RankingAnime): String {
    return anime.format?.lowercase()?.let { type ->
        when (type) {
            "movie" -> "剧场版"
            "tv" -> "TV"
            "web" -> "WEB"
            else -> null
        }
    } ?: anime.animeType?.name?.takeIf { it.isNotBlank() } ?: "番剧"
}

/**
 * Whole numbers drop the decimal: 8.0 gives "8" and 7.46 gives "7.5". The whole-number test runs
 * before rounding, so 8.96 gives "9.0". Locale.US keeps the decimal separator a dot on every
 * device.
 */
private fun formatScore(score: Double): String {
    return if (score % 1.0 == 0.0) {
        score.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", score)
    }
}

/**
 * Counts of 10,000 or more are shown in units of 万 with one decimal, and a trailing ".0" is
 * removed. For example, 123456 gives "12.3万", 50000 gives "5万", and 99990 rounds to "10.0万" and
 * then becomes "10万". Smaller counts go through roundCount.
 */
private fun formatCount(count: Double): String {
    return if (count >= 10_000.0) {
        String.format(Locale.US, "%.1f万", count / 10_000.0).replace(".0万", "万")
    } else {
        roundCount(count).toString()
    }
}

/**
 * The same score field is read as a rating for Rating, but as a count for TrendingWeek and
 * DanmakuHeat. Rising and HiddenGem show a rank label instead of a value. Rating prefers
 * bangumiScore when present.
 */
private fun metricValueText(anime: RankingAnime, kind: RankingKind, rank: Int): String {
    return when (kind) {
        RankingKind.Rating -> formatScore(anime.bangumiScore ?: anime.score)
        RankingKind.TrendingWeek -> formatCount(anime.score)
        RankingKind.DanmakuHeat -> formatCount(anime.score)
        RankingKind.Rising -> "飙升第 $rank"
        RankingKind.HiddenGem -> "宝藏第 $rank"
    }
}

/**
 * Only DanmakuHeat gets a caption; every other kind returns null, which hides the caption in both
 * the row and the pill.
 */
private fun metricCaption(anime: RankingAnime, kind: RankingKind): String? {
    return when (kind) {
        RankingKind.Rating -> null
        RankingKind.TrendingWeek -> null
        RankingKind.Rising -> null
        RankingKind.HiddenGem -> null
        RankingKind.DanmakuHeat -> "弹幕"
    }
}

// Derives two stable gradient hues from the sum of the title's character codes.
private fun coverHues(title: String): Pair<Float, Float> {
    // Adds up the character codes, so titles made of the same characters in any order share their
    // hues. For "ab", the sum is 195: hue one is 195, and hue two is (195·37 + 28) % 360 = 43. An
    // empty title gives 0 and 28.
    val hash = title.fold(0) { acc, char -> acc + char.code }
    return (hash % 360).toFloat() to ((hash * 37 + 28) % 360).toFloat()
}

private fun coverInitial(title: String): String {
    // Takes the first Char of the title, or a fixed glyph when the title is empty.
    return title.firstOrNull()?.toString() ?: "稀"
}

/**
 * onScrim text sits on the gradient badges for rank 1 and rank 3; scrim text sits on the light
 * onScrim fill used for every other rank.
 */
private fun badgeTextColor(
    isFirst: Boolean,
    rank: Int,
    onScrim: Color,
    scrim: Color,
): Color {
    return when {
        isFirst || rank == 3 -> onScrim
        else -> scrim
    }
}

// An unspecified max width leaves the content at full width.
private fun Modifier.contentMaxWidth(maxWidth: Dp): Modifier {
    // Dp.Unspecified is stored as NaN, so this test detects it.
    if (maxWidth.value.isNaN()) {
        return fillMaxWidth()
    }
    // widthIn comes before fillMaxWidth, so the content fills the parent only up to the cap. For
    // example, a Medium window 900.dp wide gives a 760.dp column, which the parent then centres.
    return widthIn(max = maxWidth).fillMaxWidth()
}
