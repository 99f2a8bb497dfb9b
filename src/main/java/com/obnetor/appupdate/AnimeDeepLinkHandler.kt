/*
 * Routes an anime deep link: when an id is present, it closes settings, search, notifications and
 * the service status page, clears category, series, play and detail, resets back progress and then
 * opens the detail for that id.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun handleAnimeDeepLink(
    animeDeepLinkId: Long?,
    closeSettings: () -> Unit,
    closeCategory: () -> Unit,
    closeSeries: () -> Unit,
    clearPlay: () -> Unit,
    clearDetail: () -> Unit,
    openDetail: (Long) -> Unit,
    showSearch: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>,
    showServiceStatus: MutableState<Boolean>,
    serviceStatusOpenedFromSettings: MutableState<Boolean>,
    settingsBackProgress: MutableFloatState,
) {
    // A null id means there is no link, so no state is touched.
    if (animeDeepLinkId == null) {
        return
    }

    closeSettings()
    showSearch.value = false
    showNotifications.value = false
    showServiceStatus.value = false
    serviceStatusOpenedFromSettings.value = false
    closeCategory()
    closeSeries()
    clearPlay()
    clearDetail()
    settingsBackProgress.floatValue = 0f
    openDetail(animeDeepLinkId)
}
