/*
 * Takes a downloaded update through verification and into an Android PackageInstaller session,
 * persisting each stage in PackageInstallStore. install verifies with ArchiveVerifier, then either
 * parks on the unknown-sources permission and returns a settings intent, or writes and commits a
 * session. commitSession records WRITING_SESSION and then INSTALLING before commit, and
 * FAILED_FINAL on any error. The final install result arrives later as a broadcast to
 * PackageInstallStatusReceiver through the IntentSender built for each session. cancel abandons
 * the recorded session, deletes the stored artifact and publishes CANCELLED.
 */
package com.obnetor.xfdm.core.update

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

class UpdateInstaller(
    context: Context,
    private val archiveVerifier: ArchiveVerifier = ArchiveVerifier.create(context),
    private val stateStore: PackageInstallStore = PackageInstallStore(context),
) {

    /**
     * Only the application context is kept, so the installer does not retain an Activity; the
     * defaulted constructor arguments still receive the caller's context.
     */
    private val context = context.applicationContext
    private val packageManager = this.context.packageManager

    private val packageInstaller = packageManager.packageInstaller

    fun install(
        downloaded: DownloadedUpdateArtifact,
        verificationRequest: ApkArchiveVerificationRequest,
    ): InstallEvent {
        // The persisted state is read here only for the trace log; nothing below branches on it.
        val state = stateStore.loadState()
        UpdateTraceLogger.info(
            "installer_begin_install",
            "version_code" to downloaded.descriptor.versionCode,
            "artifact_exists" to downloaded.file.isFile,
            "artifact_bytes" to downloaded.file.length(),
            "expected_bytes" to downloaded.descriptor.apkSizeBytes,
            "persisted_stage" to state.stage,
            "persisted_session" to state.sessionId,
            "sdk_int" to Build.VERSION.SDK_INT,
        )
        // A verification failure is logged with its failure code and rethrown unchanged; the code
        // is null for exceptions other than UpdateSecurityException. No state is written on this
        // path.
        val verified = try {
            archiveVerifier.verify(downloaded, verificationRequest)
        } catch (throwable: Throwable) {
            UpdateTraceLogger.error(
                "installer_verify_failed",
                throwable,
                "failure_code" to (throwable as? UpdateSecurityException)?.code,
            )
            throw throwable
        }
        val canRequestInstalls = canRequestInstalls()
        UpdateTraceLogger.info("installer_permission_check", "can_request_installs" to canRequestInstalls)
        // Without the unknown-sources grant, the artifact path is persisted while the user visits
        // the settings screen opened by the returned intent.
        if (!canRequestInstalls) {
            stateStore.saveState(
                state = PackageInstallState(
                    stage = PackageInstallStage.AWAITING_UNKNOWN_SOURCES_PERMISSION,
                    artifactPath = verified.downloaded.file.absolutePath,
                ),
            )
            return InstallEvent.AwaitingUnknownSourcesPermission(
                settingsIntent = createUnknownSourcesIntent(),
            )
        }
        return commitSession(verified)
    }

    /**
     * Reports whether the user has granted this app permission to install packages.
     */
    fun canRequestInstalls(): Boolean = packageManager.canRequestPackageInstalls()

    /**
     * The default argument reads the store at call time, so cancel() with no argument targets the
     * currently persisted session, if there is one.
     */
    fun cancel(sessionId: Int? = stateStore.loadState().sessionId) {
        UpdateTraceLogger.info(
            "installer_cancel",
            "session" to sessionId,
            "persisted_stage" to stateStore.loadState().stage,
        )
        // Errors from abandoning the session are swallowed, so the file cleanup and the CANCELLED
        // state still happen.
        sessionId?.let { runCatching { packageInstaller.abandonSession(it) } }
        stateStore.loadState().artifactPath?.let { File(it).delete() }
        // The cancelled state keeps the session id but drops the artifact path, because the file
        // was just deleted.
        val cancelledState = PackageInstallState(
            stage = PackageInstallStage.CANCELLED,
            sessionId = sessionId,
        )
        stateStore.saveState(cancelledState)
        StateDispatcher.dispatch(cancelledState)
    }

    private fun commitSession(verified: VerifiedUpdateArtifact): InstallEvent.SessionCommitted {
        val apkFile = verified.downloaded.file
        val descriptor = verified.downloaded.descriptor
        // Asks for a full install of exactly the descriptor's package and size. User action is
        // required on Android 12 and later, and the package source is tagged as a downloaded file
        // on Android 13 and later, where those setters exist.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(descriptor.packageName)
                setSize(descriptor.apkSizeBytes)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                }
            }
        // The timer covers the copy and commit, reported in milliseconds by the two trace entries
        // below.
        val commitStartedAt = System.nanoTime()
        val sessionId = packageInstaller.createSession(params)
        UpdateTraceLogger.info(
            "installer_session_created",
            "session" to sessionId,
            "thread" to Thread.currentThread().name,
        )
        // Recorded before any bytes are written, so if the process dies mid-write the store still
        // names the session and the file for cancel to clean up.
        stateStore.saveState(
            PackageInstallState(
                stage = PackageInstallStage.WRITING_SESSION,
                sessionId = sessionId,
                artifactPath = apkFile.absolutePath,
            ),
        )
        try {
            // The APK is streamed into the session as base.apk with its declared size, and fsync
            // flushes it before the output stream closes.
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, descriptor.apkSizeBytes).use { output ->
                    apkFile.inputStream().buffered().use { input -> input.copyTo(output) }
                    session.fsync(output)
                }
                // Saved before commit, so the stored stage is already INSTALLING when this
                // session's status broadcast arrives.
                stateStore.saveState(
                    PackageInstallState(
                        stage = PackageInstallStage.INSTALLING,
                        sessionId = sessionId,
                        artifactPath = apkFile.absolutePath,
                    ),
                )
                UpdateTraceLogger.info(
                    "installer_session_written",
                    "session" to sessionId,
                    "write_ms" to ((System.nanoTime() - commitStartedAt) / 1_000_000),
                )
                session.commit(createStatusSender(sessionId))
            }
            UpdateTraceLogger.info(
                "installer_session_committed",
                "session" to sessionId,
                "total_ms" to ((System.nanoTime() - commitStartedAt) / 1_000_000),
            )
        } catch (exception: Exception) {
            UpdateTraceLogger.error("installer_session_failed", exception, "session" to sessionId)
            // On any failure the session is abandoned and the downloaded file removed; the stored
            // error message is cut to 240 characters.
            runCatching { packageInstaller.abandonSession(sessionId) }
            apkFile.delete()
            stateStore.saveState(
                PackageInstallState(
                    stage = PackageInstallStage.FAILED_FINAL,
                    sessionId = sessionId,
                    status = PackageInstaller.STATUS_FAILURE,
                    message = exception.message?.take(240),
                ),
            )
            throw UpdateSecurityException(
                code = UpdateFailureCode.INSTALL_SESSION_FAILED,
                message = "Unable to commit the verified APK to PackageInstaller",
                cause = exception,
            )
        }
        // Returning here means only that commit was accepted; the install result comes later
        // through the status sender.
        return InstallEvent.SessionCommitted(sessionId = sessionId)
    }

    private fun createStatusSender(sessionId: Int): IntentSender {
        val intent = Intent().apply {
            component = ComponentName(context, PackageInstallStatusReceiver::class.java)
            action = "com.example.xfdm.core.update.PACKAGE_INSTALL_STATUS"
            putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        }
        // Using the session id as the request code gives each session its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras if an id repeats. The intent is mutable so
        // PackageInstaller can add its status extras when it fires.
        val pending = PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        return pending.intentSender
    }

    /**
     * Opens the per-app setting that controls whether this package may install unknown apps,
     * addressed by a package: URI.
     */
    fun createUnknownSourcesIntent(): Intent {
        val uri = Uri.parse("package:${context.packageName}")
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
    }
}
