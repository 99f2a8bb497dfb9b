/*
 * Drives a service status screen by publishing one StateFlow of ServiceStatusUiState. On creation
 * and on each load or refresh, it fetches the service's status and updates in parallel, applies
 * them, then fetches history. A separate incident-detail path shows a chosen incident at once and
 * later swaps in the fetched detail or a mapped error. Each path keeps its own Job, and starting a
 * run cancels the earlier run of the same kind, so only the latest request finishes. A failed
 * fetch keeps previously loaded data rather than clearing it.
 */
package com.obnetor.xfdm.feature.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.status.Incident
import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ServiceStatusViewModel @Inject constructor(
    private val getServiceStatusUseCase: GetServiceStatusUseCase,
    private val getServiceUpdatesUseCase: GetServiceUpdatesUseCase,
    private val getServiceHistoryUseCase: GetServiceHistoryUseCase,
    private val getIncidentDetailUseCase: GetIncidentDetailUseCase
) : ViewModel() {
    private val mutableState = MutableStateFlow(ServiceStatusUiState())
    val state: StateFlow<ServiceStatusUiState> = mutableState.asStateFlow()

    private var loadJob: Job? = null
    private var incidentJob: Job? = null
    /**
     * Counts loads in a row that ended with neither status nor updates available; it resets to 0
     * as soon as either is present and is copied into the UI state.
     */
    private var consecutiveFailures = 0

    init {
        loadStatus(force = false)
    }

    fun load() {
        loadStatus(force = false)
    }

    fun refresh() {
        loadStatus(force = true)
    }

    fun selectIncident(incident: Incident) {
        showIncidentDetail(incident.incidentId, incident)
    }

    fun retryIncidentDetail() {
        // Re-requests the incident already on screen and keeps its current data visible meanwhile;
        // does nothing when no detail is open.
        val detail = mutableState.value.incidentDetail ?: return
        showIncidentDetail(detail.incidentId, detail.incident)
    }

    fun clearIncidentDetail() {
        // Cancelling stops a pending fetch; a result that still arrives is dropped by the id check
        // in showIncidentDetail, because the detail is now null.
        incidentJob?.cancel()
        mutableState.update { it.copy(incidentDetail = null) }
    }

    fun showIncidentDetail(incidentId: Long, initialIncident: Incident?) {
        // Cancels any earlier detail fetch, so only the newest selection can finish loading.
        incidentJob?.cancel()
        mutableState.update {
            it.copy(
                incidentDetail = IncidentDetailUiState(
                    incidentId = incidentId,
                    incident = initialIncident,
                    isLoading = true
                )
            )
        }
        incidentJob = viewModelScope.launch {
            val result = getIncidentDetailUseCase.getIncidentDetail(DEFAULT_SERVICE_ID, incidentId)
            mutableState.update { current ->
                // Ignore results for an incident that is no longer shown
                val currentDetail = current.incidentDetail
                // For example, if incident 7 is requested and 9 is selected before 7 returns, the
                // late result finds id 9 and leaves the state unchanged.
                if (currentDetail == null || currentDetail.incidentId != incidentId) return@update current
                val detail = if (result.isSuccess) {
                    currentDetail.copy(
                        incident = result.getOrThrow(),
                        isLoading = false,
                        error = null
                    )
                } else {
                    // On failure the incident passed in first stays shown next to the error, so
                    // the screen can offer a retry without going blank.
                    currentDetail.copy(
                        isLoading = false,
                        error = StatusErrorMapper.toIncidentDetailError(result.exceptionOrNull())
                    )
                }
                current.copy(incidentDetail = detail)
            }
        }
    }

    private fun loadStatus(force: Boolean) {
        // Cancels any load in flight, so a refresh tapped mid-load replaces the earlier run
        // instead of racing it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The full-screen loading flag is set only for a first, non-forced load with nothing
            // yet to show; a refresh sets isRefreshing instead.
            mutableState.update {
                it.copy(
                    isLoading = !force && it.status == null && it.updates == null,
                    isRefreshing = force,
                    isHistoryLoading = true,
                    errorMessage = null
                )
            }
            // coroutineScope waits for both fetches before the state is written, so status and
            // updates land in a single update.
            coroutineScope {
                val statusDeferred = async { getServiceStatusUseCase.getServiceStatus(DEFAULT_SERVICE_ID, force) }
                val updatesDeferred = async { getServiceUpdatesUseCase.getServiceUpdates(DEFAULT_SERVICE_ID, force) }
                val statusResult = statusDeferred.await()
                val updatesResult = updatesDeferred.await()
                mutableState.update {
                    // A failed fetch falls back to earlier data: if a refresh fails for status but
                    // succeeds for updates, the old status stays and no error is shown.
                    val status = statusResult.getOrNull() ?: it.status
                    val updates = updatesResult.getOrNull() ?: it.updates
                    val hasMainData = status != null || updates != null
                    consecutiveFailures = if (hasMainData) 0 else consecutiveFailures + 1

                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        status = status,
                        updates = updates,
                        errorMessage = if (hasMainData) {
                            null
                        } else {
                            // When both fail, the status failure is preferred over the updates
                            // failure in choosing the message.
                            StatusErrorMapper.toErrorMessage(statusResult.exceptionOrNull() ?: updatesResult.exceptionOrNull())
                        },
                        consecutiveFailures = consecutiveFailures
                    )
                }
            }
            // History is fetched only after the main data is applied, so the main content never
            // waits on it; a failure keeps the old history.
            val historyResult = getServiceHistoryUseCase.getServiceHistory(DEFAULT_SERVICE_ID, 15, force)
            mutableState.update {
                it.copy(
                    isHistoryLoading = false,
                    history = historyResult.getOrNull() ?: it.history
                )
            }
        }
    }

    companion object {
        private val DEFAULT_SERVICE_ID = ServiceId.XFDM
    }
}
