/*
 * Connects the Hilt-provided status view model to ServiceStatusScreen. State is collected in a
 * lifecycle-aware way, and each screen callback is routed either to a view model method or to the
 * caller's lambdas.
 */
package com.obnetor.xfdm.feature.status

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics

@Composable
fun ServiceStatusRoute(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onIgnoreMessage: (String) -> Unit = {},
    viewModel: ServiceStatusViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Diagnostics are only offered when loading failed and nothing could be shown
    val aboutDiag = state.errorMessage != null &&
        state.status == null &&
        state.updates == null
    // The remember call runs only inside this branch, so it enters or leaves composition as
    // aboutDiag changes. streakCount passes the failure count on.
    val errorDiag = if (aboutDiag) {
        rememberXfdmErrorDiagnostics(
            logTag = "service-status-error",
            streakCount = state.consecutiveFailures,
        )
    } else null

    // Link clicks go to onIgnoreMessage, which does nothing by default.
    ServiceStatusScreen(
        state = state,
        onBack = onBack,
        onRefresh = viewModel::refresh,
        onRetry = viewModel::load,
        onIncidentClick = viewModel::selectIncident,
        onIncidentDetailBack = viewModel::clearIncidentDetail,
        onIncidentDetailRetry = viewModel::retryIncidentDetail,
        modifier = modifier,
        onLinkClick = onIgnoreMessage,
        errorDiagnostics = errorDiag,
    )
}
