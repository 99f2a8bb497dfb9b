/*
 * Loads the XFDM service status for the home screen and exposes it as a read-only StateFlow.
 * refresh() first fetches updates and keeps only the unresolved incidents plus all maintenances.
 * Only when something remains does it make a second call, to get monitor names. A refresh
 * requested while one is still running is dropped.
 */
package com.obnetor.xfdm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HomeServiceStatusViewModel @Inject constructor(
    private val getServiceUpdates: GetServiceUpdatesUseCase,
    private val getServiceStatus: GetServiceStatusUseCase,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(HomeServiceStatusUiState())
    val uiState: StateFlow<HomeServiceStatusUiState> = mutableUiState.asStateFlow()

    private var refreshJob: Job? = null

    fun refresh() {
        // Overlapping calls are ignored rather than queued, so at most one fetch runs at a time.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch {
            // If the updates call fails, the coroutine returns early and the previous state stays
            // published.
            val updates = getServiceUpdates.getServiceUpdates(ServiceId.XFDM)
                .getOrNull() ?: return@launch
            val unresolvedIncidents = updates.incidents.filterNot { it.isResolved }
            val maintenances = updates.maintenances
            if (unresolvedIncidents.isEmpty() && maintenances.isEmpty()) {
                // Resets everything to the defaults, including any earlier monitor names.
                mutableUiState.value = HomeServiceStatusUiState()
                return@launch
            }
            // Fetch monitor names for display (only needed when there are issues)
            val status = getServiceStatus.getServiceStatus(ServiceId.XFDM)
                .getOrNull()
            // If the status call fails, the issues are still shown with an empty name map. When
            // monitor ids repeat, the last name wins.
            val names = status?.monitors?.associate { it.id to it.name } ?: emptyMap()
            mutableUiState.value = HomeServiceStatusUiState(
                incidents = unresolvedIncidents,
                maintenances = maintenances,
                monitorNames = names,
            )
        }
    }
}
