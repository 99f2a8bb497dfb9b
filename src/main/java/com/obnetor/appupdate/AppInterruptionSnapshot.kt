/*
 * Immutable value grouping one moment's interruption-related state: update UI state, several
 * pending and ready flags, and a nullable privacy-consent answer.
 */
package com.obnetor.appupdate

internal data class AppInterruptionSnapshot(
    val privacyConsentAccepted: Boolean?,
    val appUpdateState: AppUpdateUiState,
    val notificationPermissionPending: Boolean,
    val optionalInterruptionConsumed: Boolean,
    val whatsNewPending: Boolean,
    val whatsNewReady: Boolean,
    val homePopupAnnouncementPending: Boolean,
    val homePopupAnnouncementsReady: Boolean,
    val announcementPageOpen: Boolean,
    val brandStartupPending: Boolean,
)
