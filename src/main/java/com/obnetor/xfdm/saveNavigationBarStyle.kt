/*
 * Persists the chosen navigation bar style through the preferences repository, and runCatching
 * drops any exception.
 */
package com.obnetor.xfdm

import com.obnetor.appupdate.MainActivity

import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle

internal suspend fun MainActivity.saveNavigationBarStyle(style: XfdmNavigationBarStyle) {
    runCatching {
        userPreferencesRepository.setNavigationBarStyle(style)
    }
}
