/*
 * Binds the schedule screen to its view model. It collects the view model's state with lifecycle
 * awareness and builds error diagnostics and a status entry only while that state is an Error. It
 * then passes the state, the callbacks and these extras to ScheduleScreen.
 */
package com.obnetor.xfdm.feature.schedule

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorStatusEntry

@Composable
fun ScheduleRoute(
    modifier: Modifier = Modifier,
    viewModel: ScheduleViewModel = hiltViewModel(),
    onItemClick: (Long) -> Unit = {},
    onBack: () -> Unit = {},
    showSettings: Boolean = false,
    onErrorRecheck: () -> Unit = {},
    values: PaddingValues? = null,
) {
  val state = viewModel.uiState.collectAsStateWithLifecycle()
  // Null for any state other than Error, which leaves both diagnostics and statusEntry null.
  val errorState = state.value as? ScheduleUiState.Error
  val diagnostics =
      errorState?.let {
        // The streak follows the view model's consecutive failure count, for example 3 after three
        // errors in a row.
        rememberXfdmErrorDiagnostics(
            logTag = "schedule-error",
            streakCount = it.consecutiveFailures,
        )
      }
  val statusEntry =
      errorState?.let {
        rememberXfdmErrorStatusEntry(logTag = "schedule-error", onOpen = onErrorRecheck)
      }
  ScheduleScreen(
      uiState = state.value,
      modifier = modifier,
      onItemClick = onItemClick,
      onBack = onBack,
      showSettings = showSettings,
      onSelectWeekday = remember(viewModel) { viewModel::selectWeekday },
      onRetry = remember(viewModel) { viewModel::retry },
      onRefresh = remember(viewModel) { viewModel::refresh },
      errorDiagnostics = diagnostics,
      errorStatusEntry = statusEntry,
      values = values,
  )
}
