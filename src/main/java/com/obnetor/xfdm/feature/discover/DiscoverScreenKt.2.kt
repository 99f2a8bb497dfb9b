package com.obnetor.xfdm.feature.discover

import adaptive.AdaptiveContentHost
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmPullToRefreshBox
import com.obnetor.xfdm.domain.model.discover.DiscoverFormat
import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus
import discover.DiscoverYear
import kotlinx.coroutines.delay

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
    // When no padding is passed, the safe-drawing insets are used. The top value goes to the
    // header, and the bottom value goes to both the list and the toast.
    val resolvedPadding = padding ?: WindowInsets.safeDrawing.asPaddingValues()
    val adaptiveInfo = AdaptiveContentHost.localAdaptiveInfo.current
    // Phone passes Dp.Unspecified instead of a width. Tablet and desktop pass fixed widths, and
    // the column is centred by TopCenter.
    val contentMaxWidth = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.PHONE -> Dp.Unspecified
        XfdmLayoutType.TABLET -> 760.dp
        XfdmLayoutType.DESKTOP -> 1040.dp
    }
    val gridColumns = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.PHONE -> 3
        XfdmLayoutType.TABLET -> 5
        XfdmLayoutType.DESKTOP -> 6
    }

    // rememberSaveable keeps the open state of both sheets across configuration changes and
    // recreation, so an open sheet reappears.
    var showSortSheet by rememberSaveable { mutableStateOf(false) }
    var showFilterSheet by rememberSaveable { mutableStateOf(false) }

    // 提示消息展示 1600 毫秒后自动消费
    LaunchedEffect(state.message) {
        // Keyed on the message, so a new message cancels the running delay and starts a fresh
        // 1,600 ms wait. A null message does nothing, and a repeat of an equal message does not
        // restart the timer.
        if (state.message != null) {
            delay(1_600)
            onConsumeMessage()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillWidthLimited(contentMaxWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            DiscoverHeader(
                state = state,
                topPadding = resolvedPadding.calculateTopPadding(),
                onBack = onBack,
                onSearch = onSearch,
                isSearchVisible = isSearchVisible,
                onFormat = onFormat,
                onOpenSort = { showSortSheet = true },
                onOpenFilter = { showFilterSheet = true },
                onChipRemove = onChipRemove,
            )
            XfdmPullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                DiscoverScreenContent(
                    state = state,
                    errorDiagnostics = errorDiagnostics,
                    onRetry = onRetry,
                    buttonStyle = buttonStyle,
                    onLoadMore = onLoadMore,
                    gridColumns = gridColumns,
                    bottomPadding = resolvedPadding.calculateBottomPadding(),
                    onDuration = onDuration,
                    onDismissError = onDismissError,
                )
            }
        }

        // The toast is declared after the Column in the same Box, so it draws above the list,
        // anchored to the bottom edge.
        DiscoverToast(
            message = state.message,
            bottomPadding = resolvedPadding.calculateBottomPadding(),
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
    // Both sheets are declared outside the Box, so the width-limited column does not constrain
    // them.
    DiscoverSortSheet(
        visible = showSortSheet,
        selectedSort = state.sort,
        onSelect = { sort ->
            showSortSheet = false
            onSort(sort)
        },
        onDismiss = { showSortSheet = false },
    )
    DiscoverFilterSheet(
        visible = showFilterSheet,
        state = state,
        onSortChange = onSort,
        onStatusChange = onStatus,
        onYearChange = onYear,
        onQueryChange = onQuery,
        onApply = onLoadMore,
        onDismiss = { showFilterSheet = false },
    )
}
