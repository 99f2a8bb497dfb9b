/*
 * Holds the notification screen state, defaulting to signed out, loading and empty.
 */
package com.obnetor.xfdm.feature.notification

import notification.XfdmNotification

data class NotificationUiState(
    val isSignedIn: Boolean = false,
    val isLoading: Boolean = true,
    val items: List<XfdmNotification> = emptyList(),
    val errorMessage: String? = null,
    val consecutiveFailures: Int = 0,
    val isMarkingAllRead: Boolean = false,
    val isShadeEnabledBySystem: Boolean = true
) {
    /**
     * Computed once per instance, so copy() recomputes it; it is left out of equals and toString.
     */
    val unreadCount: Int = items.count { !it.isRead }
}
