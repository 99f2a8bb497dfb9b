/*
 * Records the version name as last seen for what's-new and ignores any failure.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun MainActivity.saveWhatsNewLastSeenVersion(currentVersionName: String) {
    runCatching {
        userPreferencesRepository.setWhatsNewLastSeenVersion(currentVersionName)
    }
}
