/*
 * Maps each update failure code to how the UI and monitoring should treat it: a user message,
 * whether a retry makes sense, and the problem code, severity and recovery level to report.
 * Signer, URL and version problems end the install for good. Damaged downloads, unreadable
 * archives and install-session problems are marked recoverable with degraded recovery.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.core.update.UpdateFailureCode
import java.util.Locale

internal fun toFailureDisposition(code: UpdateFailureCode): UpdateSecurityFailureDisposition {
    // Locale.US keeps the lowercase stable on every device, so HASH_MISMATCH always becomes
    // "hash_mismatch".
    val codeName = code.name.lowercase(Locale.US)
    // The when has no else branch, so it must cover every code; a newly added code needs its own
    // branch here.
    return when (code) {
        UpdateFailureCode.SIGNER_MISMATCH,
        UpdateFailureCode.SIGNER_PIN_MISSING -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "安装包签名不是官方签名，已中止安装。",
            recoverable = false,
            reportCode = ProblemCode.IntegrityFailed,
            severity = ProblemSeverity.Error,
            recovery = ProblemRecovery.TerminalFailure,
        )
        // The only disposition reported without a problem code, and only a warning even though it
        // is terminal.
        UpdateFailureCode.PACKAGE_MISMATCH -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "该安装包属于另一个应用身份，无法覆盖当前安装。请从官方渠道下载对应版本。",
            recoverable = false,
            reportCode = null,
            severity = ProblemSeverity.Warning,
            recovery = ProblemRecovery.TerminalFailure,
        )
        // Version and SDK problems are terminal and reported as InvalidContract rather than as an
        // integrity failure.
        UpdateFailureCode.VERSION_MISMATCH,
        UpdateFailureCode.VERSION_NOT_NEWER,
        UpdateFailureCode.SDK_MISMATCH,
        UpdateFailureCode.SDK_INCOMPATIBLE -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "安装包版本或系统要求与当前设备不匹配。",
            recoverable = false,
            reportCode = ProblemCode.InvalidContract,
            severity = ProblemSeverity.Warning,
            recovery = ProblemRecovery.TerminalFailure,
        )
        // Reported as IntegrityFailed like a signer mismatch, but marked recoverable with Degraded
        // recovery so a fresh download can proceed.
        UpdateFailureCode.SIZE_MISMATCH,
        UpdateFailureCode.HASH_MISMATCH,
        UpdateFailureCode.INVALID_DOWNLOAD_RESPONSE -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "安装包下载不完整或已损坏，请重新下载后继续。",
            recoverable = true,
            reportCode = ProblemCode.IntegrityFailed,
            severity = ProblemSeverity.Warning,
            recovery = ProblemRecovery.Degraded,
        )
        // A rejected URL or redirect is treated as an Error-severity terminal failure, like a
        // signer mismatch.
        UpdateFailureCode.INVALID_URL,
        UpdateFailureCode.REDIRECT_REJECTED -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "更新地址不受信任，已中止安装。",
            recoverable = false,
            reportCode = ProblemCode.IntegrityFailed,
            severity = ProblemSeverity.Error,
            recovery = ProblemRecovery.TerminalFailure,
        )
        // Recoverable, but the message points the user to a manual install from the official
        // channel rather than a retry.
        UpdateFailureCode.ARCHIVE_UNREADABLE -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "未能正确读取安装包，请从官方渠道下载安装包手动安装。",
            recoverable = true,
            reportCode = ProblemCode.IntegrityFailed,
            severity = ProblemSeverity.Warning,
            recovery = ProblemRecovery.Degraded,
        )
        // Missing install permission and session failures share one retryable message and are
        // reported as UnexpectedException.
        UpdateFailureCode.INSTALL_PERMISSION_REQUIRED,
        UpdateFailureCode.INSTALL_SESSION_FAILED -> UpdateSecurityFailureDisposition(
            code = codeName,
            message = "系统未能开始安装，请重试。",
            recoverable = true,
            reportCode = ProblemCode.UnexpectedException,
            severity = ProblemSeverity.Warning,
            recovery = ProblemRecovery.Degraded,
        )
    }
}
