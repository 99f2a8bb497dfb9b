/*
 * Drives one in-app update from download through the system package installer and publishes each
 * step as an UpdateState on a StateFlow for the UI. start derives an artifact descriptor, launches
 * a coroutine that tries a delta patch and falls back to a full download, then hands the file to
 * the installer. Installer progress comes back through the StateDispatcher listener registered in
 * init, which moves the state to confirmation, installing or failure. The descriptor, the
 * downloaded artifact and the pending confirm intent are held between calls, so the
 * permission-return, confirmation-launch, retry and cancel entry points can resume or tear down
 * the same update.
 */
package com.obnetor.appupdate

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import app.update.AppUpdate
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsResult
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.core.update.ApkArchiveVerificationRequest
import com.obnetor.xfdm.core.update.DeltaUpdateDownloader
import com.obnetor.xfdm.core.update.DownloadProgress
import com.obnetor.xfdm.core.update.DownloadedUpdateArtifact
import com.obnetor.xfdm.core.update.InstallOutcome
import com.obnetor.xfdm.core.update.InstallEvent
import com.obnetor.xfdm.core.update.PackageInstallStage
import com.obnetor.xfdm.core.update.PatchArtifactDescriptor
import com.obnetor.xfdm.core.update.SecureUpdateDownloader
import com.obnetor.xfdm.core.update.StateDispatcher
import com.obnetor.xfdm.core.update.UpdateArtifactDescriptor
import com.obnetor.xfdm.core.update.UpdateDownloadException
import com.obnetor.xfdm.core.update.UpdateInstaller
import com.obnetor.xfdm.core.update.UpdateSecurityException
import com.obnetor.xfdm.core.update.UpdateTraceLogger
import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A single instance owns the dispatcher listener and the shared fields, so every caller sees the
 * same update progress.
 */
@Singleton
internal class AppUpdateInstallationGateway @Inject constructor(
    @ApplicationContext private val context: Context,
    private val downloader: SecureUpdateDownloader,
    private val deltaDownloader: DeltaUpdateDownloader,
    private val installer: UpdateInstaller,
    private val platformInfo: AppUpdatePlatformInfo,
    private val analyticsReporter: AnalyticsTracker,
    private val problemReporter: ProblemReporter,
) : AppUpdateGateway {
    /**
     * SupervisorJob keeps one failed or cancelled update coroutine from cancelling the scope for
     * later ones; Main.immediate runs state writes on the main thread without a redispatch when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts Idle; Idle is the only state for which getPendingUpdate returns null, so installer
     * events that arrive while Idle are dropped.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    override val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * The running download/install coroutine, cancelled by a new start or by cancel.
     */
    private var job: Job? = null
    /**
     * Kept so cancel can delete the files that the downloader wrote for this descriptor.
     */
    private var descriptor: UpdateArtifactDescriptor? = null
    /**
     * Kept after download so onPermissionSettingsReturned can install without downloading again.
     */
    private var downloadedArtifact: DownloadedUpdateArtifact? = null
    /**
     * Filled by the AWAITING_USER_CONFIRMATION event and used once by launchInstallConfirmation.
     */
    private var confirmIntent: Intent? = null

    init {
        // The listener is registered once for the singleton's lifetime and reads the update and
        // blocking flag from the current state rather than from the event.
        StateDispatcher.setListener { progress, intent ->
            val pendingUpdate = getPendingUpdate()
            UpdateTraceLogger.info(
                event = "gateway_install_event",
                "stage" to progress.stage,
                "session" to progress.sessionId,
                "status" to progress.status?.let(UpdateTraceLogger::statusName),
                "has_confirm_intent" to (intent != null),
                "operation" to describeState(_state.value),
                "dropped_as_idle" to (pendingUpdate == null),
            )
            // With no pending update the event is logged with dropped_as_idle and then ignored.
            val pending = pendingUpdate ?: return@setListener
            when (progress.stage) {
                PackageInstallStage.AWAITING_USER_CONFIRMATION -> {
                    // The intent must be stored before the state changes, so a UI reacting to
                    // AwaitingConfirmation finds it ready.
                    confirmIntent = intent
                    _state.value = UpdateState.AwaitingConfirmation(pending.first, pending.second)
                }
                // Both session stages map to the same Installing state.
                PackageInstallStage.INSTALLING,
                PackageInstallStage.WRITING_SESSION -> _state.value = UpdateState.Installing(pending.first, pending.second)
                PackageInstallStage.FAILED_RECOVERABLE -> {
                    // The installer's message is used when present, otherwise a fixed fallback
                    // text.
                    failUpdate(pending.first, pending.second, "install_recoverable", progress.message ?: "系统安装流程未完成", recoverable = true)
                }
                // A user cancellation is recoverable, so retry can start the same update again.
                PackageInstallStage.CANCELLED -> failUpdate(pending.first, pending.second, "install_cancelled", "安装已取消。安装包已保留，可直接重新安装。", recoverable = true)
                PackageInstallStage.FAILED_FINAL -> {
                    // Only final failures are reported as problems; code, error code and severity
                    // come from installFailureProblem for the given status.
                    val problem = installFailureProblem(progress.status)
                    reportProblem(ProblemOperation.InstallUpdate, problem.code, pending.second, null, problem.errorCode, problem.severity)
                    failUpdate(pending.first, pending.second, "install_failed", progress.message ?: "系统未能安装更新", recoverable = false)
                }
                // INSTALLED and IDLE leave the state unchanged, and the unknown-sources wait is
                // set by beginInstall from its InstallEvent, not here.
                PackageInstallStage.INSTALLED -> Unit
                PackageInstallStage.IDLE -> Unit
                PackageInstallStage.AWAITING_UNKNOWN_SOURCES_PERMISSION -> Unit
            }
        }
    }

    /**
     * Restarts the whole flow for the given update; it is also the path used by retry.
     */
    override fun start(update: AppUpdate) {
        // Every decision other than Optional is treated as blocking, and that flag travels with
        // every state and problem report for this update.
        val blocking = update.decision != AppUpdateDecision.Optional
        UpdateTraceLogger.info(
            event = "gateway_start",
            "decision" to update.decision,
            "blocking" to blocking,
            "previous_operation" to describeState(_state.value),
            "had_pending_confirm_intent" to (confirmIntent != null),
        )
        // An incomplete release fails as invalid_release_contract before anything else runs, so
        // the previous job and fields are left as they were.
        val artifactDescriptor = runCatching { update.toUpdateArtifactDescriptor() }.getOrElse { error ->
            reportProblem(ProblemOperation.VerifyUpdate, ProblemCode.InvalidContract, blocking, error)
            failUpdate(update, blocking, "invalid_release_contract", error.message ?: "更新信息不完整", recoverable = false)
            return
        }
        // Fields are reset before the old job is cancelled and the new one launched, so leftovers
        // from an earlier attempt cannot be installed or confirmed.
        descriptor = artifactDescriptor
        downloadedArtifact = null
        confirmIntent = null
        job?.cancel()
        job = scope.launch {
            var isDeltaUpdate = false
            var lastBytes = 0L
            // Speed sampling starts when the coroutine starts, so the first computed speed covers
            // the time from launch to the first sample at least 500 ms later.
            var lastSampleNanos = System.nanoTime()
            val onProgress: (DownloadProgress) -> Unit = { progress ->
                val now = System.nanoTime()
                val elapsedNanos = now - lastSampleNanos
                // Recompute the speed at most every 500 ms; in between keep the last value.
                val speed = if (elapsedNanos >= 500_000_000L) {
                    // Example: 3,000,000 new bytes over 600 ms gives 3,000,000 × 1,000,000,000 /
                    // 600,000,000 = 5,000,000 bytes per second. A negative delta counts as zero.
                    val delta = progress.bytesDownloaded - lastBytes
                    lastBytes = progress.bytesDownloaded
                    lastSampleNanos = now
                    delta.coerceAtLeast(0L) * 1_000_000_000L / elapsedNanos
                } else {
                    (_state.value as? UpdateState.Downloading)?.bytesPerSecond
                }
                _state.value = UpdateState.Downloading(
                    update = update,
                    blocking = blocking,
                    bytesDownloaded = progress.bytesDownloaded,
                    totalBytes = progress.totalBytes,
                    bytesPerSecond = speed,
                    isDeltaUpdate = isDeltaUpdate,
                )
            }
            // runCatching also traps coroutine cancellation, which the handler below rethrows so a
            // cancelled job is not shown as a failure.
            runCatching {
                // The callback flips isDeltaUpdate, so later progress states say whether the bytes
                // belong to a patch or a full download.
                val artifact = tryDeltaOrFull(update, artifactDescriptor, onProgress) { isDeltaUpdate = it }
                downloadedArtifact = artifact
                _state.value = UpdateState.Verifying(update, blocking)
                // The state is set to Verifying before install so the UI shows that step while the
                // installer checks the archive.
                beginInstall(artifact, update, blocking)
            }.onFailure { error ->
                when (error) {
                    is CancellationException -> throw error
                    is UpdateDownloadException -> failUpdate(
                        update,
                        blocking,
                        "download_interrupted",
                        "网络连接中断，下载进度已保留",
                        recoverable = true,
                    )
                    is UpdateSecurityException -> {
                        // The security error code selects the failure code, message,
                        // recoverability and report settings; when reportCode is null, the failure
                        // is shown but not reported.
                        val disposition = toFailureDisposition(error.code)
                        disposition.reportCode?.let { code ->
                            reportProblem(
                                ProblemOperation.VerifyUpdate,
                                code,
                                blocking,
                                error,
                                error.code.name,
                                disposition.severity,
                                disposition.recovery,
                            )
                        }
                        failUpdate(update, blocking, disposition.code, disposition.message, disposition.recoverable)
                    }
                    else -> {
                        // Any other error is reported as unexpected but left recoverable.
                        reportProblem(ProblemOperation.DownloadUpdate, ProblemCode.UnexpectedException, blocking, error)
                        failUpdate(update, blocking, "update_failed", error.message ?: "更新失败", recoverable = true)
                    }
                }
            }
        }
    }

    /**
     * Called when the user comes back from the unknown-sources settings screen.
     */
    override fun onPermissionSettingsReturned() {
        val pending = _state.value as? UpdateState.AwaitingPermission
        val downloaded = downloadedArtifact
        val canInstall = installer.canRequestInstalls()
        // Resuming needs all three: the state is still AwaitingPermission, an artifact was kept,
        // and the installer now allows install requests.
        val shouldResume = pending != null && downloaded != null && canInstall
        UpdateTraceLogger.info(
            event = "gateway_permission_settings_returned",
            "operation" to describeState(_state.value),
            "has_downloaded_artifact" to (downloaded != null),
            "artifact_exists" to (downloaded?.file?.isFile == true),
            "can_request_installs" to canInstall,
            "resumed" to shouldResume,
        )
        if (pending == null || downloaded == null || !canInstall) return
        scope.launch {
            runCatching {
                // The kept artifact is verified and installed again from Verifying, the same path
                // that start takes after a download.
                _state.value = UpdateState.Verifying(pending.update, pending.blocking)
                beginInstall(downloaded, pending.update, pending.blocking)
            }.onFailure { error ->
                UpdateTraceLogger.error("gateway_resume_install_failed", error)
                reportProblem(ProblemOperation.InstallUpdate, ProblemCode.UnexpectedException, pending.blocking, error)
                // A failed resume stays recoverable so retry can begin again from start.
                failUpdate(pending.update, pending.blocking, "install_failed", "无法继续安装", recoverable = true)
            }
        }
    }

    /**
     * Opens the installer's confirmation screen with the intent stored by the
     * AWAITING_USER_CONFIRMATION event.
     */
    override fun launchInstallConfirmation(activity: Activity) {
        val intent = confirmIntent
        UpdateTraceLogger.info(
            event = "gateway_launch_install_confirmation",
            "operation" to describeState(_state.value),
            "has_confirm_intent" to (intent != null),
            "confirm_action" to intent?.action,
            "confirm_component" to intent?.component?.className,
        )
        if (intent == null) return
        // The intent is cleared before launching, so a second call cannot open the same
        // confirmation twice.
        confirmIntent = null
        try {
            startActivitySafely(intent, activity::startActivity)
            UpdateTraceLogger.info("gateway_install_confirmation_launched")
        } catch (error: ActivityNotFoundException) {
            UpdateTraceLogger.error("gateway_install_confirmation_unavailable", error)
            // If the state has gone Idle meanwhile, the error is only logged.
            val pending = getPendingUpdate() ?: return
            reportProblem(
                ProblemOperation.InstallUpdate,
                ProblemCode.UnexpectedException,
                pending.second,
                error,
                "confirm_activity_missing",
            )
            failUpdate(
                pending.first,
                pending.second,
                "install_confirmation_unavailable",
                "无法打开系统安装界面，请重试",
                recoverable = true,
            )
        }
    }

    /**
     * The settings screen is opened only while the state is AwaitingPermission; in any other state
     * the call does nothing.
     */
    override fun launchInstallPermissionSettings(activity: Activity) {
        val shouldLaunch = _state.value is UpdateState.AwaitingPermission
        UpdateTraceLogger.info(
            event = "gateway_launch_permission_settings",
            "operation" to describeState(_state.value),
            "launched" to shouldLaunch,
        )
        if (!shouldLaunch) return
        activity.startActivity(installer.createUnknownSourcesIntent())
    }

    /**
     * Works from any non-Idle state, not only Failed, and restarts with the same update object and
     * its original decision.
     */
    override fun retry() {
        val pending = getPendingUpdate()
        val failure = _state.value as? UpdateState.Failed
        UpdateTraceLogger.info(
            event = "gateway_retry",
            "operation" to describeState(_state.value),
            "failure_code" to failure?.code,
            "has_update" to (pending != null),
        )
        pending?.let { (update) -> start(update) }
    }

    /**
     * Both branches cancel the job, delete the descriptor's files and cancel the installer.
     */
    override fun cancel() {
        UpdateTraceLogger.info(
            event = "gateway_cancel",
            "operation" to describeState(_state.value),
        )
        // Cancelling an update that has already failed dismisses it and goes back to Idle.
        if (_state.value is UpdateState.Failed) {
            job?.cancel()
            descriptor?.let(downloader::deleteArtifacts)
            installer.cancel()
            _state.value = UpdateState.Idle
            return
        }
        job?.cancel()
        descriptor?.let(downloader::deleteArtifacts)
        installer.cancel()
        // From an active state, cancelling ends in a recoverable download_cancelled failure, not
        // Idle.
        val pending = getPendingUpdate()
        if (pending != null) {
            failUpdate(
                pending.first,
                pending.second,
                "download_cancelled",
                "下载已取消",
                recoverable = true,
            )
        }
    }

    /**
     * Runs the installer on the given artifact, checking it against the current version code and
     * device SDK from platformInfo.
     */
    private fun beginInstall(
        artifact: DownloadedUpdateArtifact,
        update: AppUpdate,
        blocking: Boolean,
    ) {
        val progress = installer.install(
            downloaded = artifact,
            verificationRequest = ApkArchiveVerificationRequest(
                descriptor = artifact.descriptor,
                currentVersionCode = platformInfo.versionCode.toLong(),
                deviceSdk = platformInfo.sdkInt,
            ),
        )
        // The installer returns either a wait for the unknown-sources permission or a committed
        // session; later stages arrive through the dispatcher listener.
        _state.value = when (progress) {
            is InstallEvent.AwaitingUnknownSourcesPermission -> UpdateState.AwaitingPermission(update, blocking)
            is InstallEvent.SessionCommitted -> UpdateState.Installing(update, blocking)
        }
        UpdateTraceLogger.info(
            event = "gateway_begin_install_result",
            "result" to when (progress) {
                is InstallEvent.AwaitingUnknownSourcesPermission -> "awaiting_permission"
                is InstallEvent.SessionCommitted -> "session_committed"
            },
            "session" to (progress as? InstallEvent.SessionCommitted)?.sessionId,
            "operation" to describeState(_state.value),
        )
    }

    /**
     * Returns the update and its blocking flag held by the current state, or null only when Idle.
     */
    private fun getPendingUpdate(): Pair<AppUpdate, Boolean>? = when (val value = _state.value) {
        UpdateState.Idle -> null
        is UpdateState.Downloading -> value.update to value.blocking
        is UpdateState.Verifying -> value.update to value.blocking
        is UpdateState.AwaitingPermission -> value.update to value.blocking
        is UpdateState.AwaitingConfirmation -> value.update to value.blocking
        is UpdateState.Installing -> value.update to value.blocking
        is UpdateState.Failed -> value.update to value.blocking
    }

    /**
     * Every failure path goes through here, so the Failed state always carries the update and
     * blocking flag that retry and cancel read later.
     */
    private fun failUpdate(
        update: AppUpdate,
        blocking: Boolean,
        code: String,
        message: String,
        recoverable: Boolean,
    ) {
        UpdateTraceLogger.warn(
            event = "gateway_fail",
            "code" to code,
            "recoverable" to recoverable,
            "previous_operation" to describeState(_state.value),
            "had_pending_confirm_intent" to (confirmIntent != null),
        )
        _state.value = UpdateState.Failed(
            update = update,
            blocking = blocking,
            code = code,
            message = message,
            recoverable = recoverable,
        )
    }

    /**
     * Defaults make a report an error with terminal recovery; callers override severity and
     * recovery only when they have a specific disposition.
     */
    private fun reportProblem(
        operation: ProblemOperation,
        code: ProblemCode,
        blocking: Boolean,
        error: Throwable?,
        errorCode: String? = null,
        severity: ProblemSeverity = ProblemSeverity.Error,
        recovery: ProblemRecovery = ProblemRecovery.TerminalFailure,
    ) {
        problemReporter.report(
            problem = AppProblem(
                feature = ProblemFeature.Update,
                operation = operation,
                code = code,
                severity = severity,
                recovery = recovery,
                context = ProblemContext.of(
                    ProblemContextKey.Blocking to blocking,
                    ProblemContextKey.ErrorCode to errorCode,
                ),
            ),
            cause = error,
        )
    }

    // Tries a patch against the installed APK first and falls back to the full download.
    private suspend fun tryDeltaOrFull(
        update: AppUpdate,
        descriptor: UpdateArtifactDescriptor,
        onProgress: (DownloadProgress) -> Unit,
        onDelta: (Boolean) -> Unit,
    ): DownloadedUpdateArtifact {
        // Each of the three early returns falls back to a full download: no patch in the release,
        // no readable installed APK, or a patch descriptor that cannot be built.
        val patch = update.release?.patch ?: return downloader.download(descriptor, onProgress)
        val installedApk = getInstalledApkFile() ?: return downloader.download(descriptor, onProgress)
        val patchDescriptor = runCatching {
            PatchArtifactDescriptor(
                patchUrl = patch.patchUrl,
                patchSizeBytes = patch.patchSizeBytes,
                patchSha256 = patch.patchSha256,
                algorithm = patch.algorithm,
            )
        }.getOrNull() ?: return downloader.download(descriptor, onProgress)
        // The delta flag is set only once a patch attempt will actually run.
        onDelta(true)
        UpdateTraceLogger.info(
            event = "gateway_delta_attempt",
            "patch_size" to patch.patchSizeBytes,
            "full_size" to descriptor.apkSizeBytes,
        )
        analyticsReporter.setListener(
            AnalyticsEvents.deltaUpdateAttempt(
                fromVersionCode = platformInfo.versionCode.toLong(),
                toVersionCode = descriptor.versionCode,
                patchSize = patch.patchSizeBytes,
                fullSize = descriptor.apkSizeBytes,
            ),
        )
        // Only FallbackRequired falls back here; an exception from the delta downloader goes up to
        // start's failure handler.
        return when (val outcome = deltaDownloader.downloadAndApply(descriptor, patchDescriptor, installedApk, onProgress)) {
            is InstallOutcome.Applied -> {
                UpdateTraceLogger.info("gateway_delta_success")
                analyticsReporter.setListener(AnalyticsEvents.deltaUpdateResult(AnalyticsResult.Success))
                outcome.artifact
            }
            is InstallOutcome.FallbackRequired -> {
                UpdateTraceLogger.info("gateway_delta_fallback", "reason" to outcome.reason)
                analyticsReporter.setListener(AnalyticsEvents.deltaUpdateResult(AnalyticsResult.Failure, outcome.reason))
                // The flag is cleared before the full download, so its progress is not labelled as
                // delta.
                onDelta(false)
                downloader.download(descriptor, onProgress)
            }
        }
    }

    /**
     * Resolves this app's own installed APK through PackageManager; any lookup error or a path
     * that is not a regular file gives null, which disables the delta path.
     */
    private fun getInstalledApkFile(): File? = runCatching {
        File(context.packageManager.getApplicationInfo(context.packageName, 0).sourceDir).takeIf(File::isFile)
    }.getOrNull()

    /**
     * Throws IllegalArgumentException when there is no release and IllegalStateException when the
     * release ID is not numeric or the minimum SDK is missing; start catches both as an invalid
     * contract.
     */
    private fun AppUpdate.toUpdateArtifactDescriptor(): UpdateArtifactDescriptor {
        val candidate = release ?: throw IllegalArgumentException("缺少候选安装包")
        return UpdateArtifactDescriptor(
            releaseId = checkNotNull(candidate.releaseId.toLongOrNull()) { "release_id 不是可安装的数值 ID" },
            downloadUrl = candidate.apkUrl,
            apkSizeBytes = candidate.apkSizeBytes,
            apkSha256 = candidate.apkSha256,
            packageName = "com.wuerp.ecshop.xfdm",
            versionCode = candidate.versionCode.toLong(),
            minSdk = checkNotNull(candidate.minimumSdk) { "候选版本缺少 minSdk" },
        )
    }
}
