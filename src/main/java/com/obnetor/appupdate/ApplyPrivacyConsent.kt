/*
 * Forwards the privacy and personalized-ads consents to analytics, the update coordinator and ad
 * presentation, then, only on privacy agreement, may record a privacy startup interruption and
 * starts badge loading without waiting for it.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.State
import com.obnetor.xfdm.core.analytics.AnalyticsEvents
import com.obnetor.xfdm.core.analytics.AnalyticsResult
import com.obnetor.xfdm.core.analytics.StartupInterruption
import kotlinx.coroutines.launch

/** Applies the privacy consent to analytics and ads; on agreement also starts the startup badge load. */
internal suspend fun MainActivity.applyPrivacyConsent(
    privacyConsentAccepted: State<Boolean?>,
    personalizedAdsConsent: State<Boolean>,
) {
    // A null consent counts as not accepted.
    val privacyAccepted = privacyConsentAccepted.value == true
    // Needs both consents: privacy accepted with ads declined gives false.
    analyticsReporter.setCollectionEnabled(privacyAccepted && personalizedAdsConsent.value)
    appUpdateCoordinator.setPrivacyConsent(privacyAccepted)
    adActivityHost.awaitPresentation(privacyAccepted, personalizedAdsConsent.value)
    val shouldRecordPrivacyStartup = openPanelStartupCoordinator.shouldOpen(
        privacyConsentAccepted = privacyConsentAccepted.value,
        config = AnalyticsConfigProvider.provideConfig(),
    )
    if (privacyAccepted) {
        if (shouldRecordPrivacyStartup) {
            analyticsReporter.setListener(
                AnalyticsEvents.startupInterruption(
                    StartupInterruption.Privacy,
                    AnalyticsResult.Success,
                )
            )
        }
        // Runs in applicationScope, so this call does not wait for badges.
        applicationScope.launch { establishClientTrustSession.loadBadges() }
    }
}
