/*
 * Passes the shell's app-update state and callbacks to the app-update UI without adding any logic.
 * Both composables forward every parameter unchanged. updateCheckSummary turns the last-checked
 * epoch seconds into display text.
 */
package com.obnetor.appupdate

// The shell's content for the platform area: calls AppUpdateHost, AppAboutScreen and
// formatLastCheckTime of the app-update UI.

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
    // Callbacks are passed by name, so the host decides which one each update state calls.
    AppUpdateHost(
        state = state,
        currentVersionName = currentVersionName,
        onDismissOptional = onDismissOptional,
        onStartUpdate = onStartUpdate,
        onCancelUpdate = onCancelUpdate,
        onRetryUpdate = onRetryUpdate,
        onOpenPermissionSettings = onOpenPermissionSettings,
        onConfirmInstall = onConfirmInstall,
        onOpenNetworkSettings = onOpenNetworkSettings,
        onExit = onExit,
    )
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
    // These arguments are positional, so their order must match AppAboutScreen's parameters.
    // Because the two Strings and the two no-argument callbacks share types, swapping one of those
    // pairs would still compile.
    AppAboutScreen(
        state,
        currentVersionName,
        versionCode,
        currentChannel,
        onBack,
        onStartUpdate,
        channel,
        onChannelSelected,
        aboutDeviceInfo,
        onTextEntered,
        onRetry,
    )
}

/**
 * Reads only lastCheckedAtEpochSeconds, and all formatting is left to formatLastCheckTime.
 */
internal fun updateCheckSummary(state: AppUpdateUiState): String = formatLastCheckTime(state.lastCheckedAtEpochSeconds)
