/*
 * Persists the theme mode, and runCatching catches and discards any failure from the repository.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

import com.obnetor.xfdm.core.datastore.XfdmThemeMode

internal suspend fun MainActivity.saveThemeMode(mode: XfdmThemeMode) {
    runCatching {
        userPreferencesRepository.setThemeMode(mode)
    }
}
