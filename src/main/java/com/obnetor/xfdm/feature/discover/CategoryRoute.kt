/*
 * Three composable routes bind a Hilt-provided CategoryViewModel to CategoryScreen, and each
 * starts a different load once: selecting a tag, refreshing recent uploads, or refreshing the sage
 * list. Each route collects uiState with collectAsStateWithLifecycle, so collection pauses while
 * the lifecycle is below STARTED. Error diagnostics and a status entry are derived from that state
 * through categoryErrorDiagnostics before the screen is drawn. Status, sort, filter toggle, paging
 * and retry events from the screen go straight to view model methods.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.XfdmPrimaryQuickActionEntry
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import discover.AudioUpload

@Composable
fun CategoryRoute(
    tag: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CategoryViewModel = hiltViewModel(),
    onItemClick: () -> Unit = {},
    onItemLongClick: (Long) -> Unit = {},
    onRetry: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on tag, so selectTag runs on first composition and again only when a different tag is
    // passed; recomposing with the same tag does not call it again.
    LaunchedEffect(tag) { viewModel.selectTag(tag) }
    // A single local snapshot is read so that the diagnostics helper and the screen see the same
    // state in one composition.
    val uiState = state
    // The caller's onRetry reaches only the error status entry; the screen's own retry goes to
    // viewModel.retry.
    val (diagnostics, statusEntry) = categoryErrorDiagnostics(uiState, onRetry)
    CategoryScreen(
        state = uiState,
        modifier = modifier,
        onBack = onBack,
        onSearch = onItemClick,
        onItemClick = onItemLongClick,
        onStatusSelect = viewModel::setStatus,
        onSortSelect = viewModel::setSort,
        onDirectionToggle = viewModel::onToggleFilterClicked,
        onLoadMore = viewModel::loadMore,
        onRetry = viewModel::retry,
        errorDiagnostics = diagnostics,
        errorStatusEntry = statusEntry,
        contentPadding = contentPadding,
    )
}

@Composable
fun RecentlyUpdatedRoute(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CategoryViewModel = hiltViewModel(),
    onItemClick: () -> Unit = {},
    onItemLongClick: (Long) -> Unit = {},
    onRetry: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on Unit, so this refresh runs once per entry into composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { viewModel.refreshRecentlyUpdated(AudioUpload(days = 7, pageSize = 60)) }
    val uiState = state
    val (diagnostics, statusEntry) = categoryErrorDiagnostics(uiState, onRetry)
    CategoryScreen(
        state = uiState,
        modifier = modifier,
        onBack = onBack,
        onSearch = onItemClick,
        onItemClick = onItemLongClick,
        onStatusSelect = viewModel::setStatus,
        onSortSelect = viewModel::setSort,
        onDirectionToggle = viewModel::onToggleFilterClicked,
        onLoadMore = viewModel::loadMore,
        onRetry = viewModel::retry,
        errorDiagnostics = diagnostics,
        errorStatusEntry = statusEntry,
        contentPadding = contentPadding,
    )
}

@Composable
fun SageAreaRoute(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: CategoryViewModel = hiltViewModel(),
    onItemClick: () -> Unit = {},
    onItemLongClick: (Long) -> Unit = {},
    onRetry: () -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Also keyed on Unit: one refreshSage call each time the route enters composition.
    LaunchedEffect(Unit) { viewModel.refreshSage() }
    val uiState = state
    val (diagnostics, statusEntry) = categoryErrorDiagnostics(uiState, onRetry)
    CategoryScreen(
        state = uiState,
        modifier = modifier,
        onBack = onBack,
        onSearch = onItemClick,
        onItemClick = onItemLongClick,
        onStatusSelect = viewModel::setStatus,
        onSortSelect = viewModel::setSort,
        onDirectionToggle = viewModel::onToggleFilterClicked,
        onLoadMore = viewModel::loadMore,
        onRetry = viewModel::retry,
        errorDiagnostics = diagnostics,
        errorStatusEntry = statusEntry,
        contentPadding = contentPadding,
    )
}

// Diagnostics are only built when an error left the list empty.
@Composable
fun categoryErrorDiagnostics(
    state: CategoryUiState,
    onRetry: () -> Unit,
): Pair<XfdmErrorDiagnostics?, XfdmPrimaryQuickActionEntry?> {
    // An error with items present, for example three loaded rows, returns a null pair, so the list
    // stays visible. Because the remember calls below are skipped in that case, their remembered
    // values are dropped and rebuilt on the next empty-list error.
    if (state.errorMessage == null || state.items.isNotEmpty()) return null to null
    // The streak count comes from consecutiveFailures in the current state.
    val diagnostics = rememberXfdmErrorDiagnostics(
        logTag = "category-error",
        streakCount = state.consecutiveFailures,
    )
    // This uses the same log tag as the diagnostics above, and opening the entry calls the route's
    // onRetry.
    val statusEntry = rememberXfdmErrorStatusEntry(
        logTag = "category-error",
        onOpen = onRetry,
    )
    return diagnostics to statusEntry
}
