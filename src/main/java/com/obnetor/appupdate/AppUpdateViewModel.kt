package com.obnetor.appupdate

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.update.AppUpdateRequiredBy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Merges the coordinator's check state and last-check time with the installation gateway's state
 * into a single UI state.
 */
@HiltViewModel
class AppUpdateViewModel @Inject constructor(
    private val coordinator: AppUpdateCoordinator,
    private val installationGateway: AppUpdateController,
    val platformInfo: AppUpdatePlatformInfo,
) : ViewModel() {

    /** Maps each manual-check result from the coordinator to an [UpdateCheckResult]. */
    val actionFlow: Flow<UpdateCheckResult> = coordinator.events.map { result ->
        when (result) {
            // This when is an expression, so it must cover every ManualCheckResult. A new result
            // type must be mapped here before it compiles.
            ManualCheckResult.ManualCheckUpToDate -> UpdateCheckResult.AlreadyUpToDate
            ManualCheckResult.ManualCheckOptionalAvailable -> UpdateCheckResult.ManualCheckUpdateAvailable
        }
    }

    // An active installation state takes precedence over the update-check state.
    val uiState: StateFlow<AppUpdateUiState> =
        combine(coordinator.uiStateFlow, coordinator.nextCheckFlow, installationGateway.state) { appState, nextCheck, downloadState ->
            mapDownloadState(downloadState, nextCheck) ?: mapUpdateState(appState, nextCheck)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppUpdateUiState())

    fun checkForUpdate() = coordinator.recheckIfEnabled()

    fun downloadUpdate() {
        // This only dismisses the optional offer on the coordinator. The installation gateway is
        // not called here.
        coordinator.dismissOptional()
    }

    fun cancelInstallation() = installationGateway.cancel()

    /**
     * The Activity is passed per call and never stored, because this ViewModel outlives it.
     */
    fun startInstallation(activity: Activity) = installationGateway.resumeUpdateFlow(activity)

    fun requestPermission(activity: Activity) = installationGateway.launchUpdateFlow(activity)

    fun confirmInstall() = installationGateway.prepareDownload()

    fun dismissUpdate() = installationGateway.completeUpdate()

    /**
     * Reads the cached uiState value. If that state carries no update, nothing is passed to the
     * gateway and the call returns null.
     */
    fun installUpdate() = uiState.value.update?.let(installationGateway::setListener)

    /**
     * Required and Blocked always set blocking. A Blocked update required by Integrity shows the
     * Integrity mode instead of Blocked. Only ServiceUnavailable carries checkFailure.
     */
    private fun mapUpdateState(state: AppUpdateState, lastCheckedAtEpochSeconds: Long?): AppUpdateUiState = when (state) {
        // Idle keeps every default and adds only the last-check time.
        AppUpdateState.Idle -> AppUpdateUiState(lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is AppUpdateState.Checking -> AppUpdateUiState(mode = AppUpdateUiMode.Checking, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is AppUpdateState.UpToDate -> AppUpdateUiState(mode = AppUpdateUiMode.UpToDate, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is AppUpdateState.OptionalAvailable -> AppUpdateUiState(
            mode = AppUpdateUiMode.Optional,
            update = state.update,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
        )
        is AppUpdateState.Required -> AppUpdateUiState(
            mode = AppUpdateUiMode.Required,
            update = state.update,
            blocking = true,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
        )
        is AppUpdateState.Blocked -> AppUpdateUiState(
            mode = if (state.update.requiredBy == AppUpdateRequiredBy.Integrity) AppUpdateUiMode.Integrity else AppUpdateUiMode.Blocked,
            update = state.update,
            blocking = true,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
        )
        is AppUpdateState.ServiceUnavailable -> AppUpdateUiState(
            mode = AppUpdateUiMode.ServiceUnavailable,
            checkFailure = state.failure,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
        )
    }

    /**
     * Returns null only for Idle, so the update-check mapping applies only while no installation
     * is in progress. Every other installation state replaces the check state, and its own
     * blocking flag wins.
     */
    private fun mapDownloadState(state: UpdateState, lastCheckedAtEpochSeconds: Long?): AppUpdateUiState? = when (state) {
        UpdateState.Idle -> null
        is UpdateState.Downloading -> AppUpdateUiState(
            mode = AppUpdateUiMode.Downloading,
            update = state.update,
            blocking = state.blocking,
            bytesDownloaded = state.bytesDownloaded,
            totalBytes = state.totalBytes,
            bytesPerSecond = state.bytesPerSecond,
            isDeltaUpdate = state.isDeltaUpdate,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
        )
        is UpdateState.Verifying -> AppUpdateUiState(AppUpdateUiMode.Verifying, state.update, blocking = state.blocking, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is UpdateState.AwaitingPermission -> AppUpdateUiState(AppUpdateUiMode.AwaitingPermission, state.update, blocking = state.blocking, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is UpdateState.AwaitingConfirmation -> AppUpdateUiState(AppUpdateUiMode.AwaitingConfirmation, state.update, blocking = state.blocking, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is UpdateState.Installing -> AppUpdateUiState(AppUpdateUiMode.Installing, state.update, blocking = state.blocking, lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds)
        is UpdateState.Failed -> AppUpdateUiState(
            mode = AppUpdateUiMode.Failed,
            update = state.update,
            blocking = state.blocking,
            lastCheckedAtEpochSeconds = lastCheckedAtEpochSeconds,
            failureCode = state.code,
            failureMessage = state.message,
            failureRecoverable = state.recoverable,
        )
    }
}
