package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.ErrorView
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import discover.DiscoverYear
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

@Composable
private fun FlowRowScope.FormatFilterChips(
    state: DiscoverUiState, onYear: (DiscoverYear) -> Unit
) {
    // Single selection: only the year equal to selectedYear is marked, and tapping passes that
    // year to onYear.
    state.years.forEach { year ->
        DiscoverFilterChip(
            label = year.label(), selected = year == state.selectedYear, onClick = { onYear(year) })
    }
}

@Composable
private fun FlowRowScope.TagFilterChips(
    state: DiscoverUiState, onTag: (String) -> Unit
) {
    // Multi-selection: any tag in selectedTags is marked. The tapped tag is passed to onTag, and
    // adding or removing it from selectedTags is left to the caller.
    state.tags.forEach { tag ->
        DiscoverFilterChip(
            label = tag, selected = tag in state.selectedTags, onClick = { onTag(tag) })
    }
}

@Composable
private fun ResetLabel(colors: ExtendedColors) {
    Box(
        modifier = Modifier.padding(horizontal = SpacingTokens.small), contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps the reset label on a single line inside the chip row.
        Text(
            "重置", color = colors.textSub, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Bundles every input the discover surfaces need. targetSurface picks which one Draw renders, and
 * each branch reads only the fields it uses.
 */
private data class DiscoverSurfaceContent(
    val diagnostics: XfdmErrorDiagnostics?, val state: DiscoverUiState, val onRetry: () -> Unit, val errorStyle: ButtonStyle, val onEmptyAction: () -> Unit, val columns: Int, val minWidth: Float, val onItemClick: (Int) -> Unit, val onLoadMore: () -> Unit,

    val targetSurface: DiscoverSurface
) {
    @Composable
    fun Draw() {
        when (targetSurface) {
            DiscoverSurface.Loading -> loadingState(
                modifier = Modifier.fillMaxSize()
            )

            // The generic title is shown only when no diagnostics are available.
            DiscoverSurface.Error -> ErrorView(
                title = if (diagnostics == null) "内容暂时没有响应" else null, message = state.errorMessage ?: "加载失败", modifier = Modifier.fillMaxSize(), primaryLabel = "重试", onPrimaryClick = onRetry, diagnostics = diagnostics, buttonStyle = errorStyle
            )

            DiscoverSurface.Empty -> DiscoverEmptyState(
                onAction = onEmptyAction, modifier = Modifier.fillMaxSize()
            )

            // The grid gets isLoadingMore and hasMore so its footer can choose between the
            // loading, load-more and end states.
            DiscoverSurface.Grid -> discoverGrid(
                items = state.items, isLoadingMore = state.isLoadingMore, hasMore = state.hasMore, columns = columns, minWidth = minWidth, onItemClick = onItemClick, onLoadMore = onLoadMore
            )
        }
    }
}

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
        // Loading takes precedence over hasMore, so the load-more button is hidden while a page is
        // in flight. For example, loading=true with hasMore=true gives Loading, and loading=false
        // with hasMore=false gives End.
        val state =
            if (loading) DiscoverFooterState.Loading else if (hasMore) DiscoverFooterState.LoadMore else DiscoverFooterState.End
        // The enum value itself is the key, so the fade runs only when the footer switches between
        // Loading, LoadMore and End.
        XfdmStateFade(
            targetState = state, keyOf = { it }) { targetFooter ->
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
