/*
 * Handles a notification deep link request. A nonzero key closes settings, search and the service
 * status page, clears category, series, play and detail, and resets back progress. It then stores
 * the notification id as pending and shows notifications.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.UUID

internal fun handleNotificationDeepLink(
    notificationDeepLinkRequestKey: Long,
    closeSettings: () -> Unit,
    closeCategory: () -> Unit,
    closeSeries: () -> Unit,
    clearPlay: () -> Unit,
    clearDetail: () -> Unit,
    notificationDeepLinkNotificationId: UUID?,
    showSearch: MutableState<Boolean>,
    showServiceStatus: MutableState<Boolean>,
    serviceStatusOpenedFromSettings: MutableState<Boolean>,
    settingsBackProgress: MutableFloatState,
    pendingNotificationDeepLinkId: MutableState<UUID?>,
    showNotifications: MutableState<Boolean>,
) {
    // A zero key means there is no request, so no state is touched.
    if (notificationDeepLinkRequestKey == 0L) {
        return
    }

    closeSettings()
    showSearch.value = false
    showServiceStatus.value = false
    serviceStatusOpenedFromSettings.value = false
    closeCategory()
    closeSeries()
    clearPlay()
    clearDetail()
    settingsBackProgress.floatValue = 0f
    // A null id is stored as is, and the notifications screen still opens.
    pendingNotificationDeepLinkId.value = notificationDeepLinkNotificationId
    showNotifications.value = true
}
