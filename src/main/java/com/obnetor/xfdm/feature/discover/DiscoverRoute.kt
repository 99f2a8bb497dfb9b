/*
 * Shows the discover screen, collecting the view model's state with lifecycle awareness and
 * passing the view model's handlers down as callbacks. A one-time initial status, when given,
 * resets the filters to that status. Diagnostics and a status entry are built only when loading
 * failed and there are no items to show.
 */
package com.obnetor.xfdm.feature.discover

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry
import com.obnetor.xfdm.domain.model.discover.DiscoverStatus

@Composable
fun DiscoverRoute(
    modifier: Modifier = Modifier,
    viewModel: DiscoverViewModel = hiltViewModel(),
    onMenuClick: () -> Unit = {},
    onBack: () -> Unit = {},
    showBack: Boolean = false,
    onAnimeClick: (Long) -> Unit = {},
    onOpenErrorDiagnostics: () -> Unit = {},
    initialStatus: DiscoverStatus? = null,
    onInitialStatusConsumed: () -> Unit = {},
    contentPadding: PaddingValues? = null
) {
    // Keyed on initialStatus, so it runs again each time a different value arrives; a null status
    // does nothing.
    LaunchedEffect(initialStatus) {
        initialStatus?.let {
            onInitialStatusConsumed()
            viewModel.resetFiltersWithStatus(it)
        }
    }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Error diagnostics are only shown when the failure left nothing to display.
    val hasError = state.loadError != null && state.items.isEmpty()
    val diagnostics = if (hasError) {
        // The retry count is passed as the streak count, so repeated failed retries are reflected
        // in the diagnostics.
        rememberXfdmErrorDiagnostics("discover-error", streakCount = state.retryCount)
    } else {
        null
    }
    val statusEntry = if (hasError) {
        rememberXfdmErrorStatusEntry("discover-error", onOpenErrorDiagnostics)
    } else {
        null
    }
    // Arguments are positional, so their order must match DiscoverScreen's parameter list exactly.
    DiscoverScreen(
        state,
        modifier,
        onMenuClick,
        onBack,
        showBack,
        onAnimeClick,
        viewModel::setFormat,
        viewModel::setSort,
        viewModel::setStatus,
        viewModel::setYear,
        viewModel::toggleGenre,
        viewModel::onChipRemoved,
        viewModel::resetFilters,
        viewModel::loadMoreIfAvailable,
        viewModel::retry,
        viewModel::refresh,
        viewModel::clearGenres,
        diagnostics,
        statusEntry,
        contentPadding
    )
}
