package com.obnetor.xfdm.core.analytics

import com.obnetor.appupdate.AppInterruption

interface AnalyticsTracker {
    fun setListener(event: EventPayload)

    fun trackEvent(userId: String, properties: Map<String, Any?>)

    /**
     * Screen entry and exit are tracked separately with the same AnalyticsScreen type.
     */
    fun trackScreenView(screen: AnalyticsScreen)

    fun trackScreenExit(screen: AnalyticsScreen)

    fun flush()

    /** Events are sent only while collection is enabled (privacy consent plus the analytics opt-in). */
    fun setCollectionEnabled(enabled: Boolean)

    /** Records that a startup interruption was shown; the ones without a startup kind are not sent. */
    fun trackInterruption(interruption: AppInterruption) {
        val kind = when (interruption) {
            AppInterruption.PrivacyConsent -> StartupInterruption.Privacy
            AppInterruption.AppUpdate -> StartupInterruption.Update
            AppInterruption.HomeAnnouncement -> StartupInterruption.Announcement
            AppInterruption.NotificationPermission -> StartupInterruption.NotificationPermission
            AppInterruption.BrandStartup, AppInterruption.WhatsNew -> return
        }
        setListener(AnalyticsEvents.startupInterruption(kind, AnalyticsResult.Success))
    }
}
