package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import theme.ExtendedColors
import theme.SpacingTokens

/**
 * Header, scrollable filter sections and action row, laid out in the caller's column. maxHeight
 * bounds only the sections.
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
        Text(
            text = "筛选与排序",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary,
            fontWeight = FontWeight.ExtraBold,
        )
        // The padding comes after the clickable modifier, so it sits inside the tap area and
        // enlarges the touch target beyond the text.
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
    // Capping the height and scrolling only this column keeps the header and the action row fixed
    // while the sections scroll.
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
            // Chips follow the enum's declaration order. A chip is selected when it equals the
            // state's selected value, so exactly one chip is highlighted per single-choice
            // section.
            DiscoverSort.entries.forEach { sort ->
                DiscoverFilterChip(
                    label = sort.label,
                    selected = sort == state.selectedSort,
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
                    selected = status == state.selectedStatus,
                    onClick = { onStatusSelected(status) },
                )
            }
        }
        DiscoverFilterSection(
            title = "上映年份",
        ) {
            DiscoverYear.entries.forEach { year ->
                DiscoverFilterChip(
                    label = year.label,
                    selected = year == state.selectedYear,
                    onClick = { onYearSelected(year) },
                )
            }
        }
        // This composable does not enforce the cap in the subtitle. It only forwards the tapped
        // tag, and selection is shown by membership in selectedTags.
        DiscoverFilterSection(
            title = "题材标签",
            subtitle = "最多选 5 个 · 满足其一即命中",
        ) {
            state.tagOptions.forEach { tag ->
                DiscoverFilterChip(
                    label = tag,
                    selected = tag in state.selectedTags,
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
        // This is the second reset entry point. Both it and the header text call the same onReset.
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
        // weight(1f) gives the confirm button all width left after the content-sized reset button.
        // The label is one line with an ellipsis, so a large count cannot wrap the bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(colors.brandGradient))
                .debouncedClickableNoIndication(onClick = onConfirm),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "查看 ${formatCount(state.resultCount)} 部结果",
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

@Composable
fun BoxScope.DiscoverScreenContent(
    state: DiscoverUiState,
    diagnostics: XfdmErrorDiagnostics?,
    onRetry: () -> Unit,
    skeletonStyle: ButtonStyle,
    onRefresh: () -> Unit,
    columns: Int,
    gridSpacing: Float,
    onNavigateToMedia: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Order matters. Loading wins only while nothing is shown yet, and Error only when there are
    // no items. Once items exist, the grid stays visible even if a later load is running or has
    // failed, so paging and refresh never blank the list.
    val targetSurface = when {
        state.isLoading && state.items.isEmpty() -> DiscoverSurface.Loading
        state.items.isEmpty() && state.loadError != null -> DiscoverSurface.Error
        state.isEmptyResult -> DiscoverSurface.Empty
        else -> DiscoverSurface.Grid
    }
    // Keying on the surface value alone means the fade runs only when the surface kind changes.
    // Item or filter updates within the same surface recompose in place and read the latest state.
    XfdmStateFade(
        modifier = Modifier.fillMaxSize(),
        targetState = targetSurface,
        contentKey = { it },
    ) { surface ->
        DiscoverSurfaceContent(
            diagnostics = diagnostics,
            state = state,
            onRetry = onRetry,
            skeletonStyle = skeletonStyle,
            onRefresh = onRefresh,
            columns = columns,
            gridSpacing = gridSpacing,
            onNavigateToMedia = onNavigateToMedia,
            onLoadMore = onLoadMore,
            surface = surface,
        )
    }
}
