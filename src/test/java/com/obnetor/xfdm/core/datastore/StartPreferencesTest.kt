/*
 * Drives UserPreferencesRepository over the store DataStoreProvider gives for the Robolectric
 * context, writing each start-up choice and reading it back as its flow's first value. The steps
 * run in order on one store, so each check sees every earlier write.
 */
package com.obnetor.xfdm.core.datastore

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** S2 consent and withdrawal, S3 what's new version, S4 announcement "not today", S9 theme and bar style. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun startUpChoicesAreKept() = runBlocking {
        val prefs = UserPreferencesRepository(DataStoreProvider.getDataStore(context))
        // Null before acceptance depends on nothing having been written to this store earlier in
        // the run.
        assertNull(prefs.privacyPolicyAcceptedVersionFlow.first())
        prefs.acceptPrivacyPolicy()
        assertNotNull(prefs.privacyPolicyAcceptedVersionFlow.first())
        prefs.setPersonalizedAdsConsent(true)
        // Withdrawal is expected to clear the accepted version and also reset the ads consent set
        // just before it.
        prefs.withdrawPrivacyPolicyConsent()
        assertNull(prefs.privacyPolicyAcceptedVersionFlow.first())
        assertEquals(false, prefs.personalizedAdsConsentFlow.first())

        // A padded version is expected to be stored trimmed, and a blank one to change nothing, so
        // " 6.0.26 " then "  " reads back as 6.0.26.
        prefs.setWhatsNewLastSeenVersion(" 6.0.26 ")
        prefs.setWhatsNewLastSeenVersion("  ")
        assertEquals("6.0.26", prefs.whatsNewLastSeenVersionFlow.first())

        // One call with one id reads back as the given day and a one-element id set.
        prefs.suppressHomePopupAnnouncementForDay("2026-12-16", "a1")
        val suppressed = prefs.homePopupAnnouncementSuppressionFlow.first()
        assertEquals("2026-12-16", suppressed.localDate)
        assertEquals(setOf("a1"), suppressed.announcementIds)

        prefs.setThemeMode(XfdmThemeMode.Dark)
        prefs.setNavigationBarStyle(XfdmNavigationBarStyle.LiquidGlass)
        assertEquals(XfdmThemeMode.Dark, prefs.themeModeFlow.first())
        assertEquals(XfdmNavigationBarStyle.LiquidGlass, prefs.navigationBarStyleFlow.first())
    }
}
