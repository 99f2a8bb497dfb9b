/*
 * Loads the service's status updates on request and exposes the unresolved incidents and all
 * maintenances as one state flow for the play screen.
 */
package com.obnetor.xfdm.feature.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PlayServiceStatusViewModel @Inject constructor(
    private val serviceUpdatesUseCase: GetServiceUpdatesUseCase,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PlayServiceStatusUiState())
    val state: StateFlow<PlayServiceStatusUiState> = mutableState.asStateFlow()

    private var refreshJob: Job? = null

    fun refresh() {
        // While a refresh is still running this call does nothing, so repeated calls never start
        // overlapping loads.
        if (refreshJob?.isActive == true) return

        refreshJob = viewModelScope.launch {
            // On failure the coroutine just ends, and the previous state stays as it was.
            val payload = serviceUpdatesUseCase.getServiceUpdates(ServiceId.XFDM).getOrElse { return@launch }
            // Resolved incidents are dropped, while maintenances pass through unfiltered.
            val activeIncidents = payload.incidents.filter { incident -> !incident.isResolved }
            mutableState.value = PlayServiceStatusUiState(
                incidents = activeIncidents,
                maintenances = payload.maintenances,
            )
        }
    }
}
