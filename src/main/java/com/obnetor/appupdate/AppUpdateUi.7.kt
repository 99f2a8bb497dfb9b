package com.obnetor.appupdate

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSwitchRow
import icons.AppIcons
import kotlinx.coroutines.flow.collect
import kotlin.text.Regex

@Composable
internal fun AppUpdateChannelRow(
    channel: XfdmAppUpdateChannel,
    onChannelChanged: (XfdmAppUpdateChannel) -> Unit
) {
    val beta = channel == XfdmAppUpdateChannel.Beta
    XfdmSettingsSwitchRow(
        title = "",
        checked = beta,
        onCheckedChange = {
            onChannelChanged(if (it) XfdmAppUpdateChannel.Beta else XfdmAppUpdateChannel.Stable)
        },
        description = if (beta) "" else "",
        leadingIcon = AppIcons.MembershipSection,
        testTag = "app-update-channel",
        switchTestTag = "app-update-channel-switch"
    )
}

private fun primaryAction(
    state: AppUpdateState,
    onRetry: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onConfirmInstall: () -> Unit,
    onFailureFallback: () -> Unit,
): Pair<String, () -> Unit> = when (state.mode) {
    AppUpdateUiMode.Failed ->
        if (state.canRetry) {
            val label = when (state.failureCode) {
                "install_cancelled" -> ""
                "download_interrupted" -> ""
                "install_recoverable" -> ""
                else -> ""
            }
            label to onRetry
        } else {
            "" to onFailureFallback
        }
    AppUpdateUiMode.AwaitingPermission -> "" to onOpenPermissionSettings
    AppUpdateUiMode.AwaitingConfirmation -> "" to onConfirmInstall
    else -> "" to {}
}

@Composable
fun AppUpdateHost(
    state: AppUpdateState,
    currentVersionName: String,
    onDismissOptional: () -> Unit,
    onStartUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onConfirmInstall: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val uriHandler = LocalUriHandler.current
    val openDownloadPage = remember(uriHandler) {
        { uriHandler.openUri("https://site.example/download") }
    }
    when {
        state.isBlocking -> {
            // Swallow back gestures while a blocking update is shown.
            PredictiveBackHandler(enabled = true) { progress ->
                progress.collect()
            }
            val openHomePage = remember(uriHandler) {
                { uriHandler.openUri("https://site.example") }
            }
            BlockingUpdateScreen(
                state = state,
                currentVersionName = currentVersionName,
                onStartUpdate = onStartUpdate,
                onCancelUpdate = onCancelUpdate,
                onRetryUpdate = onRetryUpdate,
                onOpenPermissionSettings = onOpenPermissionSettings,
                onConfirmInstall = onConfirmInstall,
                onOpenNetworkSettings = onOpenNetworkSettings,
                onOpenHome = openHomePage,
                onOpenDownload = openDownloadPage,
                onExit = onExit,
                modifier = modifier
            )
        }
        state.mode == AppUpdateUiMode.Optional || state.mode in inProgressModes -> {
            showUpdateDialog(
                state = state,
                currentVersionName = currentVersionName,
                onDismissOptional = onDismissOptional,
                onStartUpdate = onStartUpdate,
                onCancelUpdate = onCancelUpdate,
                onRetryUpdate = onRetryUpdate,
                onOpenPermissionSettings = onOpenPermissionSettings,
                onConfirmInstall = onConfirmInstall,
                onOpenDownload = openDownloadPage,
            )
        }
    }
}

private fun summaryText(state: AppUpdateState): String = when (state.mode) {
    AppUpdateUiMode.Downloading -> "${state.update?.release?.versionName.orEmpty()}"
    AppUpdateUiMode.Verifying -> "正在校验安装包"
    AppUpdateUiMode.Installing -> "正在安装更新"
    AppUpdateUiMode.Failed -> ""
    AppUpdateUiMode.AwaitingPermission -> "需要安装权限"
    AppUpdateUiMode.AwaitingConfirmation -> ""
    else -> ""
}

private fun describeState(state: AppUpdateState): String = when (state.mode) {
    AppUpdateUiMode.AwaitingPermission ->
        "请允许示例应用安装来自此来源的应用，然后返回继续。"
    AppUpdateUiMode.AwaitingConfirmation ->
        "Android 需要你在系统界面确认本次安装。"
    AppUpdateUiMode.Verifying ->
        "正在核对 SHA-256、包名、版本、minSdk 和官方签名。"
    AppUpdateUiMode.Installing ->
        "系统正在处理安装，请不要关闭应用。"
    AppUpdateUiMode.Downloading ->
        "下载可中断并继续，安装前会进行完整安全校验。"
    AppUpdateUiMode.Failed ->
        state.failureMessage ?: "更新没有完成。"
    else -> ""
}

private fun parseReleaseNotes(notes: String?): List<ReleaseNoteItem> {
    return notes.orEmpty()
        .lineSequence()
        .map { line -> line.trim().replace(bulletPrefixPattern, "").trim() }
        .filter { line -> !line.startsWith("#") && line.isNotBlank() }
        .map { line ->
            val match = labelPrefixPattern.matchEntire(line)
            if (match != null) {
                ReleaseNoteItem(
                    label = match.groupValues[1] + match.groupValues[2] + match.groupValues[3],
                    content = match.groupValues[4].trim(),
                )
            } else {
                ReleaseNoteItem(label = null, content = line)
            }
        }
        .toList()
}

private val bulletPrefixPattern = Regex("")
private val inProgressModes = setOf(
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Verifying,
    AppUpdateUiMode.Installing,
    AppUpdateUiMode.AwaitingPermission,
    AppUpdateUiMode.AwaitingConfirmation,
)
private val blockingModes = setOf(
    AppUpdateUiMode.Blocked,
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Verifying,
    AppUpdateUiMode.Installing,
    AppUpdateUiMode.AwaitingPermission,
    AppUpdateUiMode.AwaitingConfirmation,
)
