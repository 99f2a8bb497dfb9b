package com.obnetor.appupdate

// Transitional: the same functions as XfdmPlatformContent.kt, drawing nothing, while the platform area's
// AppUpdateHost, AppAboutScreen and formatLastCheckTime do not compile yet (issue 12).
// When they do: delete this file and take XfdmPlatformContent.kt out of out-of-build.txt.

import androidx.compose.runtime.Composable
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel

@Composable
internal fun AppUpdateInterruption(
    state: AppUpdateUiState,
    currentVersionName: String,
    onDismissOptional: () -> Unit,
    onStartUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onConfirmInstall: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onExit: () -> Unit,
) {
}

@Composable
internal fun AppAboutPage(
    state: AppUpdateUiState,
    currentVersionName: String,
    versionCode: Int,
    currentChannel: String,
    onBack: () -> Unit,
    onStartUpdate: () -> Unit,
    channel: XfdmAppUpdateChannel,
    onChannelSelected: (XfdmAppUpdateChannel) -> Unit,
    aboutDeviceInfo: AppAboutDeviceInfo,
    onTextEntered: (String) -> Unit,
    onRetry: (() -> Unit)?,
) {
}

internal fun updateCheckSummary(state: AppUpdateUiState): String = ""
