/*
 * Turns each PackageInstaller status broadcast into a persisted install stage and tells the rest
 * of the app about it. It reads the previously stored state, which supplies a fallback session id
 * and the artifact path. It maps the status to a PackageInstallStage, keeps or deletes the
 * downloaded APK, and abandons the session on final failure or cancellation. It then saves the new
 * state through PackageInstallStore and hands it to StateDispatcher, together with the system
 * confirmation intent when one is needed.
 */
package com.obnetor.xfdm.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

internal class PackageInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are logged and dropped, and stored state is left
        // unchanged.
        if (intent.action != "com.example.xfdm.core.update.PACKAGE_INSTALL_STATUS") {
            UpdateTraceLogger.warn("receiver_ignored_action", "action" to intent.action)
            return
        }

        val store = PackageInstallStore(context)
        val previousState = store.loadState()
        // The extra's session id wins, then the stored one, then -1; takeIf turns any negative
        // value into null, so no extra and no stored session gives null.
        val sessionId = intent
            .getIntExtra(PackageInstaller.EXTRA_SESSION_ID, previousState.sessionId ?: -1)
            .takeIf { it >= 0 }
        // A missing status counts as STATUS_FAILURE, which the else branch of toInstallStage maps
        // to FAILED_FINAL.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // The system message is capped at 240 characters before it is stored and logged.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.take(240)
        val stage = status.toInstallStage()
        // The APK survives only for awaiting confirmation, recoverable failure and cancellation;
        // for INSTALLED and FAILED_FINAL the file is deleted and the saved path becomes null.
        val keepArtifact = stage == PackageInstallStage.AWAITING_USER_CONFIRMATION ||
            stage == PackageInstallStage.FAILED_RECOVERABLE ||
            stage == PackageInstallStage.CANCELLED
        val artifactPath = if (keepArtifact) {
            previousState.artifactPath
        } else {
            previousState.artifactPath?.let(::File)?.delete()
            null
        }
        // The session is abandoned only when its id is known, and runCatching swallows any error
        // so the state is still saved and dispatched.
        if (
            (stage == PackageInstallStage.FAILED_FINAL || stage == PackageInstallStage.CANCELLED) &&
            sessionId != null
        ) {
            runCatching {
                context.packageManager.packageInstaller.abandonSession(sessionId)
            }
        }
        val state = PackageInstallState(
            stage = stage,
            sessionId = sessionId,
            artifactPath = artifactPath,
            status = status,
            message = message,
        )
        // State is saved before dispatch, so the store already holds the new stage when
        // StateDispatcher runs.
        store.saveState(state)
        // The confirmation intent is only extracted for STATUS_PENDING_USER_ACTION; every other
        // status dispatches null.
        val confirmIntent = if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            extractConfirmIntent(intent)
        } else {
            null
        }
        UpdateTraceLogger.info(
            "receiver_status",
            "status" to UpdateTraceLogger.statusName(status),
            "raw_status" to status,
            "session" to sessionId,
            "previous_session" to previousState.sessionId,
            "previous_stage" to previousState.stage,
            "stage" to stage,
            "keep_artifact" to keepArtifact,
            "has_confirm_intent" to (confirmIntent != null),
            "confirm_action" to confirmIntent?.action,
            "confirm_component" to confirmIntent?.component?.className,
            "system_message" to message,
        )
        StateDispatcher.dispatch(state, confirmIntent)
    }

    @Suppress("DEPRECATION")
    fun extractConfirmIntent(intent: Intent): Intent? {
        // API 33 and up use the typed overload; older releases fall back to the deprecated untyped
        // one, hence the suppression.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    /**
     * Statuses not listed, such as STATUS_FAILURE_INVALID or STATUS_FAILURE_CONFLICT, fall through
     * to FAILED_FINAL.
     */
    fun Int.toInstallStage(): PackageInstallStage = when (this) {
        PackageInstaller.STATUS_SUCCESS -> PackageInstallStage.INSTALLED
        PackageInstaller.STATUS_PENDING_USER_ACTION -> PackageInstallStage.AWAITING_USER_CONFIRMATION
        PackageInstaller.STATUS_FAILURE_BLOCKED,
        PackageInstaller.STATUS_FAILURE_STORAGE,
        PackageInstaller.STATUS_FAILURE_TIMEOUT,
            -> PackageInstallStage.FAILED_RECOVERABLE
        PackageInstaller.STATUS_FAILURE_ABORTED -> PackageInstallStage.CANCELLED
        else -> PackageInstallStage.FAILED_FINAL
    }

    companion object
}
