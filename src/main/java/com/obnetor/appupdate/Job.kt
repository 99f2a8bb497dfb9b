/*
 * Helpers for the update flow: turning update states into log keys, mapping an installer status
 * code to a problem record, and launching intents with one fallback retry.
 */
package com.obnetor.appupdate

import android.content.ActivityNotFoundException
import android.content.Intent
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.core.update.UpdateTraceLogger

/** 更新状态的描述键 */
internal fun describeState(state: UpdateState): String = state.stateKey()

/**
 * A null code gives "install_unknown". Otherwise the logger's status name is lowercased into
 * errorCode, and only code 4 counts as an integrity failure with Error severity, while every other
 * code is a rejected install with Warning.
 */
internal fun installFailureProblem(code: Int?): InstallFailureProblem {
    val status = code?.let { UpdateTraceLogger.statusName(it) } ?: "UNKNOWN"
    val normalized = status.lowercase()
    val integrityFailed = code == 4
    val problemCode = if (integrityFailed) ProblemCode.IntegrityFailed else ProblemCode.InstallRejected

    return InstallFailureProblem(
        code = problemCode,
        errorCode = "install_$normalized",
        severity = if (integrityFailed) ProblemSeverity.Error else ProblemSeverity.Warning,
    )
}

// 指定包名的目标不存在时，去掉包名后重试一次
internal fun startActivitySafely(intent: Intent, start: (Intent) -> Unit) {
    // Only an intent with an explicit package is retried, on a copy with the package cleared so
    // the caller's intent stays unchanged. A second failure propagates.
    try {
        start(intent)
    } catch (e: ActivityNotFoundException) {
        if (intent.`package` == null) {
            throw e
        }
        start(Intent(intent).setPackage(null))
    }
}

/**
 * Failed keys carry the failure code after a colon, so different failures log as distinct keys.
 */
private fun UpdateState.stateKey(): String = when (this) {
    UpdateState.Idle -> "idle"
    is UpdateState.Downloading -> "downloading"
    is UpdateState.Verifying -> "verifying"
    is UpdateState.AwaitingPermission -> "awaiting_permission"
    is UpdateState.AwaitingConfirmation -> "awaiting_confirmation"
    is UpdateState.Installing -> "installing"
    is UpdateState.Failed -> "failed:$code"
}
