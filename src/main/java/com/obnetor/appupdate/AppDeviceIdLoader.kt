package com.obnetor.appupdate

import androidx.compose.runtime.MutableState

/** Loads the app device id into [appDeviceIdState], or null when loading fails. */
internal suspend fun MainActivity.loadAppDeviceId(appDeviceIdState: MutableState<String?>) {
    // Any exception is swallowed and stored as null instead of propagating.
    val appDeviceId = runCatching { installationIdProvider.getInstallationId() }.getOrNull()
    appDeviceIdState.value = appDeviceId
}
