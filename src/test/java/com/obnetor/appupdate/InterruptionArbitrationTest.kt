/*
 * Asks InterruptionResolver two things about one AppInterruptionSnapshot: which start-up
 * interruption it shows and which reason it gives for holding ads back. Each case starts from a
 * baseline with nothing pending and everything loaded, then sets one or two fields. Where two
 * things are pending at once, the case shows which one the resolver puts first.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason
import org.junit.Assert.assertEquals
import org.junit.Test

/** S8: which start-up screen shows first, and why ads are held back meanwhile. */
class InterruptionArbitrationTest {
    /**
     * With no flags pending and every source ready, this baseline resolves to no screen and no
     * block reason, as the last case asserts.
     */
    private val ready = AppInterruptionSnapshot(
        privacyConsentAccepted = true,
        appUpdateState = AppUpdateUiState(mode = AppUpdateUiMode.UpToDate),
        notificationPermissionPending = false,
        optionalInterruptionConsumed = false,
        whatsNewPending = false,
        whatsNewReady = true,
        homePopupAnnouncementPending = false,
        homePopupAnnouncementsReady = true,
        announcementPageOpen = false,
        brandStartupPending = false,
    )

    /**
     * Asserts both resolver results for every case, so the screen shown and the ad block reason
     * are always checked together.
     */
    private fun check(snapshot: AppInterruptionSnapshot, shown: AppInterruption?, block: AdPresentationBlockReason?) {
        assertEquals(shown, InterruptionResolver.resolveInterruption(snapshot))
        assertEquals(block, InterruptionResolver.resolveBlockReason(snapshot))
    }

    @Test
    fun startUpScreensInOrder() {
        // A null consent, meaning not yet answered, comes before a pending brand start-up.
        check(ready.copy(privacyConsentAccepted = null, brandStartupPending = true), AppInterruption.PrivacyConsent, AdPresentationBlockReason.PrivacyConsent)
        check(ready.copy(brandStartupPending = true), AppInterruption.BrandStartup, AdPresentationBlockReason.OtherRootInterruption)
        // A required update comes before the brand start-up screen and blocks ads as UpdateFlow.
        check(ready.copy(appUpdateState = AppUpdateUiState(mode = AppUpdateUiMode.Required), brandStartupPending = true), AppInterruption.AppUpdate, AdPresentationBlockReason.UpdateFlow)
        // While the update check runs nothing is shown, yet ads wait.
        check(ready.copy(appUpdateState = AppUpdateUiState(mode = AppUpdateUiMode.Checking)), null, AdPresentationBlockReason.UpdateFlow)
        // An optional update comes before a pending what's-new screen.
        check(ready.copy(appUpdateState = AppUpdateUiState(mode = AppUpdateUiMode.Optional), whatsNewPending = true), AppInterruption.AppUpdate, AdPresentationBlockReason.UpdateFlow)
        check(ready.copy(whatsNewPending = true, homePopupAnnouncementPending = true), AppInterruption.WhatsNew, AdPresentationBlockReason.OtherRootInterruption)
        // The home announcement comes before the notification permission request.
        check(ready.copy(homePopupAnnouncementPending = true, notificationPermissionPending = true), AppInterruption.HomeAnnouncement, AdPresentationBlockReason.OtherRootInterruption)
        check(ready.copy(notificationPermissionPending = true), AppInterruption.NotificationPermission, AdPresentationBlockReason.PermissionDialog)
        // With the popup announcements not yet loaded, nothing shows, not even the pending
        // permission request, yet ads are still held back.
        check(ready.copy(homePopupAnnouncementsReady = false, notificationPermissionPending = true), null, AdPresentationBlockReason.OtherRootInterruption)
        check(ready, null, null)
    }
}
