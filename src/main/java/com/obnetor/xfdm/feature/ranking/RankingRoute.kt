/*
 * Connects the injected ranking view model to the ranking screen. The view model's state flow is
 * collected into Compose state. Kind, type, retry and refresh clicks go to the view model, and the
 * other clicks go to the caller's callbacks. Error diagnostics and the error status entry are
 * built only while an error is set and the list is empty.
 */
package com.obnetor.xfdm.feature.ranking

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry

@Composable
fun RankingRoute(
    modifier: Modifier = Modifier,
    model: RankingViewModel = hiltViewModel(),
    onRefresh: () -> Unit = {},
    onRetry: () -> Unit = {},
    refreshEnabled: Boolean = false,
    onPageChange: (Long) -> Unit = {},
    onKindSelect: () -> Unit = {},
    contentPadding: PaddingValues? = null
) {
    // Collection follows the lifecycle, so state updates stop reaching the screen while it is
    // below the started state.
    val uiState by model.state.collectAsStateWithLifecycle()
    RankingScreen(
        state = uiState,
        modifier = modifier,
        onKindClick = model::selectKind,
        onTypeClick = model::selectType,
        onSearchClick = onRefresh,
        onSecondaryClick = onRetry,
        refreshEnabled = refreshEnabled,
        onSubjectClick = onPageChange,
        onRetryClick = model::retry,
        onRefreshClick = model::refresh,
        errorDiagnostics = if (uiState.errorMessage != null && uiState.items.isEmpty()) {
            rememberXfdmErrorDiagnostics(
                logTag = "rank-error",
                streakCount = uiState.consecutiveFailures
            )
        } else {
            null
        },
        errorStyle = if (uiState.errorMessage != null && uiState.items.isEmpty()) {
            rememberXfdmErrorStatusEntry(
                logTag = "rank-error",
                onOpen = onKindSelect
            )
        } else {
            null
        },
        contentPadding = contentPadding
    )
}
