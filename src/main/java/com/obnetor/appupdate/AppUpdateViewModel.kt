/*
 * Builds one screen state for the app-update UI and forwards the screen's actions. The
 * coordinator's check state, the coordinator's next-check value and the gateway's installation
 * state are combined, and any installation state other than Idle replaces the check state. Checks
 * and dismissals of optional offers go to the coordinator; download, install, cancel and retry go
 * to the gateway. Dialog events come from two sources: coordinator results and detail requests.
 */
package com.obnetor.appupdate

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.update.AppUpdateRequiredBy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The constructor is internal, so Hilt builds instances. appBuildInfo is the only dependency that
 * is public.
 */
@HiltViewModel
class AppUpdateViewModel @Inject internal constructor(
    private val coordinator: AppUpdateCoordinator,
    private val installationGateway: AppUpdateGateway,
    val appBuildInfo: AppUpdatePlatformInfo,
) : ViewModel() {

    // Asking for the update details again re-opens the update dialog, like a manual check result.
    private val detailRequests = MutableSharedFlow<UpdateCheckResult>(extraBufferCapacity = 1)

    /** Maps each manual-check result from the coordinator to an [UpdateCheckResult]. */
    val newUpdateEvents: Flow<UpdateCheckResult> = merge(
        coordinator.events.map { result ->
            if (result is ManualCheckResult.ManualCheckUpToDate) {
                // Only the up-to-date result maps here.
                UpdateCheckResult.AlreadyUpToDate.INSTANCE
            } else {
                // Every other coordinator result, whatever its subtype, becomes the
                // update-available event and opens the same dialog.
                UpdateCheckResult.ManualCheckUpdateAvailable.INSTANCE
            }
        },
        detailRequests,
    )

    // An active installation state takes precedence over the update-check state.
    internal val uiState: StateFlow<AppUpdateUiState> =
        combine(coordinator.uiStateFlow, coordinator.nextCheckAtFlow, installationGateway.state) { appState, nextCheck, downloadState ->
            mapDownloadState(downloadState, nextCheck) ?: mapUpdateState(appState, nextCheck)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppUpdateUiState())

    fun checkForUpdates() = coordinator.recheckIfEnabled()

    /** Skips the optional offer: the coordinator records the dismissed release. */
    fun postpone() = coordinator.dismissOptional()

    /** Closes a failed installation; from Failed, cancel returns the gateway to Idle. */
    fun dismiss() {
        // In any state other than Failed this does nothing, so it never stops a running download.
        // cancelDownload cancels whatever the state is.
        if (installationGateway.state.value is UpdateState.Failed) installationGateway.cancel()
    }

    fun cancelDownload() = installationGateway.cancel()

    fun retry() = installationGateway.retry()

    /**
     * The Activity is passed per call and never stored, because this ViewModel outlives it. While
     * the install permission is missing this opens its settings page; otherwise the offered update
     * is downloaded.
     */
    fun download(activity: Activity) {
        // This reads the gateway's live state, not uiState. uiState stops collecting five seconds
        // after its last subscriber, so its value can lag behind.
        if (installationGateway.state.value is UpdateState.AwaitingPermission) {
            installationGateway.launchInstallPermissionSettings(activity)
        } else {
            // The update comes from the last combined uiState. When that state carries no update,
            // the let skips the call and nothing starts.
            uiState.value.update?.let(installationGateway::start)
        }
    }

    fun install(activity: Activity) = installationGateway.launchInstallConfirmation(activity)

    /** On resume: an install held for the permission continues once it was granted in settings. */
    fun refresh() = installationGateway.onPermissionSettingsReturned()

    fun showUpdateDetails() {
        // There is no replay. With no collector the event is dropped. With a slow collector, one
        // event is buffered and tryEmit fails for any further event until it is taken.
        detailRequests.tryEmit(UpdateCheckResult.ManualCheckUpdateAvailable.INSTANCE)
    }

    /**
     * Only Required and Blocked set blocking; the other branches keep the default. For example,
     * Blocked with requiredBy Integrity gives Integrity mode with blocking true, and any other
     * requiredBy gives Blocked mode.
     */
    private fun mapUpdateState(state: AppUpdateState, lastCheckedAtEpochSeconds: Long?): AppUpdateUiState = when (state) {
        // Idle keeps every default field. Only the timestamp is carried, and it is the value from
        // nextCheckAtFlow.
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
     * Returning null only for Idle lets the elvis in uiState fall back to the check state.
     * blocking is copied from the installation state rather than from the check, so a required
     * download stays blocking while in progress.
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
