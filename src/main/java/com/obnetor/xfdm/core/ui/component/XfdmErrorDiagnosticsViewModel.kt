/*
 * Backs an error-diagnostics screen with two observable states: a network diagnostics report
 * collected from a task runner, and the XFDM service's monitor list. Both states start empty, with
 * a null report and an empty list, until run or refreshMonitors is called. Each call launches in
 * viewModelScope, so its work is cancelled when the ViewModel is cleared. The class also exposes
 * an app version label and forwards problem-report submission.
 */
package com.obnetor.xfdm.core.ui.component

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.status.ServiceId
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import app.diagnostics.NetworkDiagnosticsReport
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.status.MonitorStatus
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.domain.repository.TaskRunner

@HiltViewModel
class XfdmErrorDiagnosticsViewModel @Inject constructor(
    private val runNetworkDiagnostics: TaskRunner,
    private val getServiceStatus: GetServiceStatusUseCase,
    @ApplicationContext private val context: Context,
    private val problemReporter: ProblemReporter,
) : ViewModel() {

    private val diagnosticsState = MutableStateFlow<NetworkDiagnosticsReport?>(null)
    val diagnostics: StateFlow<NetworkDiagnosticsReport?> = diagnosticsState.asStateFlow()
    private val monitorsState = MutableStateFlow<List<MonitorStatus>>(emptyList())
    val monitors: StateFlow<List<MonitorStatus>> = monitorsState.asStateFlow()

    /**
     * Computed on first read only. Any failure yields null instead of throwing; for example,
     * versionName "1.2" with code 42 gives "1.2 (42)".
     */
    val appVersion: String? by lazy {
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${info.longVersionCode})"
        }.getOrNull()
    }

    fun refreshMonitors() {
        viewModelScope.launch {
            // Only success writes the state, so a failed lookup leaves the previous monitor list
            // in place.
            getServiceStatus.getServiceStatus(ServiceId.XFDM).onSuccess { progress ->
                monitorsState.value = progress.monitors
            }
        }
    }

    /**
     * Tracks only the latest diagnostics run so run() can cancel it; refreshMonitors launches are
     * not tracked.
     */
    private var runJob: Job? = null

    // Cancels any diagnostics run still in progress before starting a new one.
    fun run() {
        runJob?.cancel()
        runJob = viewModelScope.launch {
            runNetworkDiagnostics.run().collect { report ->
                diagnosticsState.value = report as NetworkDiagnosticsReport
            }
        }
    }

    /** "Send problem report": the reporter adds its breadcrumbs and sends only with consent; false when nothing was sent. */
    fun sendProblemReport(): Boolean = problemReporter.submitReport() != null
}
