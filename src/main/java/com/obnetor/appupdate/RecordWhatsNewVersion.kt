package com.obnetor.appupdate

import androidx.compose.runtime.State

/**
 * Records [currentVersionName] as what's-new seen when nothing has been recorded yet.
 */
internal suspend fun MainActivity.recordWhatsNewVersion(
    lastSeenWhatsNewVersion: State<String?>,
    currentVersionName: String,
) {
    // Only an empty string proceeds; null also returns here.
    if (lastSeenWhatsNewVersion.value != "") return
    // Write failures are ignored.
    runCatching { userPreferencesRepository.setWhatsNewLastSeenVersion(currentVersionName) }
}
