/*
 * Stores the side-seek double-tap setting, and any exception from the repository is swallowed.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun MainActivity.saveDoubleTapSideSeek(enabled: Boolean) {
    runCatching {
        userPreferencesRepository.setPlayerDoubleTapSideSeek(enabled)
    }
}
