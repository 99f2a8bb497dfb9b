/*
 * Reduces an AppInterruptionSnapshot to two answers: why ads may not be shown, and which
 * interruption the root should display. Each function is a priority chain, and the first condition
 * that matches decides the result. The two chains test mostly the same flags but in a different
 * order. A pending or not-yet-ready step blocks ads but shows nothing while it waits. For example,
 * with consent accepted, mode Checking and brand startup pending, resolveInterruption gives
 * BrandStartup while resolveBlockReason gives UpdateFlow.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

internal object InterruptionResolver {
    fun resolveBlockReason(snapshot: AppInterruptionSnapshot): AdPresentationBlockReason? =
        when {
            // A null consent value blocks ads just as false does.
            snapshot.privacyConsentAccepted != true -> AdPresentationBlockReason.PrivacyConsent
            snapshot.appUpdateState.mode.isUpdateUiBlocking -> AdPresentationBlockReason.UpdateFlow
            // Once consumed, only the branches above can still block ads (dismissing the optional
            // update returns the update state to Idle).
            snapshot.optionalInterruptionConsumed -> null
            // While the update mode is Idle or Checking, ads are held back as part of the update
            // flow, yet no interruption is shown for it.
            !snapshot.appUpdateState.mode.isUpdateUiActive -> AdPresentationBlockReason.UpdateFlow
            snapshot.brandStartupPending -> AdPresentationBlockReason.OtherRootInterruption
            snapshot.appUpdateState.mode == AppUpdateUiMode.Optional -> AdPresentationBlockReason.UpdateFlow
            // A WhatsNew step that is not ready yet also blocks ads, so ads cannot appear before
            // it is resolved.
            snapshot.whatsNewPending || !snapshot.whatsNewReady -> AdPresentationBlockReason.OtherRootInterruption
            snapshot.homePopupAnnouncementPending || !snapshot.homePopupAnnouncementsReady -> AdPresentationBlockReason.OtherRootInterruption
            snapshot.announcementPageOpen -> AdPresentationBlockReason.OtherRootInterruption
            snapshot.notificationPermissionPending -> AdPresentationBlockReason.PermissionDialog
            else -> null
        }

    fun resolveInterruption(snapshot: AppInterruptionSnapshot): AppInterruption? =
        when {
            snapshot.privacyConsentAccepted != true -> AppInterruption.PrivacyConsent
            snapshot.appUpdateState.mode.isUpdateUiBlocking -> AppInterruption.AppUpdate
            // This check comes before the isUpdateUiActive check, so brand startup can show while
            // an update check is still running.
            snapshot.brandStartupPending -> AppInterruption.BrandStartup
            !snapshot.appUpdateState.mode.isUpdateUiActive -> null
            snapshot.optionalInterruptionConsumed -> null
            snapshot.appUpdateState.mode == AppUpdateUiMode.Optional -> AppInterruption.AppUpdate
            snapshot.whatsNewPending -> AppInterruption.WhatsNew
            // Returning null here keeps every lower-priority interruption waiting until WhatsNew
            // readiness is known.
            !snapshot.whatsNewReady -> null
            snapshot.homePopupAnnouncementPending -> AppInterruption.HomeAnnouncement
            !snapshot.homePopupAnnouncementsReady -> null
            // An open announcement page suppresses the notification permission prompt without
            // showing anything itself.
            snapshot.announcementPageOpen -> null
            snapshot.notificationPermissionPending -> AppInterruption.NotificationPermission
            else -> null
        }
}
