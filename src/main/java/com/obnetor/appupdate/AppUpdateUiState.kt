/*
 * Holds everything the update screen renders: the current mode, the found update, download
 * counters and failure details. Progress and a Chinese status line are derived from these fields
 * on each read.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.domain.model.update.AppUpdateCheckFailure
import app.update.AppUpdate

/** 应用更新界面状态 */
internal data class AppUpdateUiState(
    val mode: AppUpdateUiMode = AppUpdateUiMode.Idle,
    val update: AppUpdate? = null,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val bytesPerSecond: Long? = null,
    val isDeltaUpdate: Boolean = false,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val failureRecoverable: Boolean = false,
    val checkFailure: AppUpdateCheckFailure? = null,
    val blocking: Boolean = false,
    val lastCheckedAtEpochSeconds: Long? = null,
) {
    /**
     * Progress is a fraction from 0 to 1, and a zero or negative total gives 0. For example, 512
     * of 2048 bytes gives 0.25, and a count that overshoots the total is clamped to 1.
     */
    val progress: Float
        get() = if (totalBytes <= 0) {
            0F
        } else {
            (bytesDownloaded.toDouble() / totalBytes).toFloat().coerceIn(0F, 1F)
        }

    /**
     * When the update or its release is null, texts that include the version show an empty version
     * name.
     */
    val statusText: String
        get() = when (mode) {
            AppUpdateUiMode.Idle -> "检查是否有新版本"
            AppUpdateUiMode.Checking -> "正在检查…"
            AppUpdateUiMode.UpToDate -> "已是最新版本"
            AppUpdateUiMode.Optional -> "发现新版本 ${update?.release?.versionName.orEmpty()}"
            AppUpdateUiMode.Required -> "需要更新到 ${update?.release?.versionName.orEmpty()}"
            AppUpdateUiMode.Blocked -> "当前版本需要处理"
            AppUpdateUiMode.Integrity -> "需要从官方渠道重新安装"
            // Only ServiceUnavailable reads checkFailure, and a null failure is shown like a
            // temporary one, offering a retry.
            AppUpdateUiMode.ServiceUnavailable -> when (checkFailure) {
                AppUpdateCheckFailure.InvalidInstallationId -> "无法识别当前安装，请安装最新版后重试"
                AppUpdateCheckFailure.InvalidClientRequest -> "当前版本暂时无法检查更新，请安装最新版"
                AppUpdateCheckFailure.Temporary, null -> "检查失败，点按重试"
            }
            AppUpdateUiMode.Downloading -> "正在下载 ${update?.release?.versionName.orEmpty()}"
            AppUpdateUiMode.Verifying -> "正在校验安装包"
            AppUpdateUiMode.AwaitingPermission -> "等待安装权限"
            AppUpdateUiMode.AwaitingConfirmation -> "等待系统安装确认"
            AppUpdateUiMode.Installing -> "正在安装"
            AppUpdateUiMode.Failed -> "更新失败，点按查看"
        }
}
