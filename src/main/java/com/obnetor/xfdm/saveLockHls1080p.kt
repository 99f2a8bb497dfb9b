/*
 * Stores the HLS 1080p lock flag and silently discards any repository exception.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

internal suspend fun MainActivity.saveLockHls1080p(enabled: Boolean) {
    runCatching {
        userPreferencesRepository.setPlayerLockHls1080p(enabled)
    }
}
