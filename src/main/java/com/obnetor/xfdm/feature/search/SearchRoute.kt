/*
 * Shows the search screen by collecting the UI state of a search view model and an advertising
 * view model and passing it, with the search view model's handlers and the caller's callbacks, to
 * SearchScreen. A random id, kept for the life of this composition, names the page to the
 * advertising view model and to onAdSurfaceChanged while isAdSurfaceActive is true. A separate
 * effect tells the caller when a committed search finishes.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID

@Composable
fun SearchRoute(
    onBack: () -> Unit,
    enabled: Boolean = false,
    modifier: Modifier = Modifier,
    searchViewModel: SearchViewModel = hiltViewModel(),
    advertisingViewModel: SearchAdvertisingViewModel = hiltViewModel(),
    onItemClick: (Long) -> Unit = {},
    onHistoryClick: (String) -> Unit = {},
    onSearchCompleted: (Long, Boolean) -> Unit = { _, _ -> },
    onRefresh: () -> Unit = {},
    isAdSurfaceActive: Boolean = true,
    onAdSurfaceChanged: (String, Boolean) -> Unit = { _, _ -> },
    values: PaddingValues? = null
) {
    val state by searchViewModel.uiState.collectAsStateWithLifecycle()
    val adState by advertisingViewModel.uiState.collectAsStateWithLifecycle()
    // Because remember keeps the id across recompositions, the ad effects below restart only when
    // isAdSurfaceActive changes or the route re-enters composition with a new id.
    val pageInstanceId = remember { UUID.randomUUID().toString() }

    // dispose reads the isAdSurfaceActive captured by its own run, so a switch from true to false
    // reports onPageLeft and false for the old run before the new run does nothing.
    DisposableEffect(pageInstanceId, isAdSurfaceActive) {
        if (isAdSurfaceActive) {
            onAdSurfaceChanged(pageInstanceId, true)
            advertisingViewModel.onPageEntered(pageInstanceId)
        }
        object : DisposableEffectResult {
            override fun dispose() {
                if (isAdSurfaceActive) {
                    advertisingViewModel.onPageLeft(pageInstanceId)
                    onAdSurfaceChanged(pageInstanceId, false)
                }
            }
        }
    }

    // Uses the same keys as the entry effect, so it runs again whenever that effect does.
    LaunchedEffect(pageInstanceId, isAdSurfaceActive) {
        if (isAdSurfaceActive) {
            advertisingViewModel.onPageVisible(pageInstanceId)
        }
    }

    LaunchedEffect(
        state.committedQuery,
        state.isSearching,
        state.searchError,
        state.resultTotal
    ) {
        // For example, a committed query that finishes with resultTotal 12 and a null searchError
        // calls onSearchCompleted(12, true); any later change to these keys that still meets the
        // condition reports again.
        if (state.committedQuery != null && !state.isSearching) {
            onSearchCompleted(state.resultTotal, state.searchError == null)
        }
    }

    SearchScreen(
        state = state,
        hasGatedMatch = enabled,
        operationalAd = adState.banner,
        modifier = modifier,
        onQueryChanged = searchViewModel::onQueryChanged,
        onSubmitSearch = searchViewModel::submitSearch,
        onClearQuery = searchViewModel::cancelPending,
        onBack = onBack,
        onClearHistory = searchViewModel::clearHistory,
        onHistoryClick = searchViewModel::deleteHistoryItem,
        onRecommendationClick = searchViewModel::refreshRandomRecommendations,
        onResultClick = onItemClick,
        onHistoryRemoved = onHistoryClick,
        onRetry = searchViewModel::submitCurrentQuery,
        onLoadMore = onRefresh,
        onConsumeToast = searchViewModel::clearState,
        contentPadding = values,
    )
}
