/*
 * Drives analytics pieces wired by hand from AnalyticsFactory and checks, through the replacement
 * database, which events the backend stored. Each event carries this run's random marker, so rows
 * from other runs don't count. The three stages send the suffixes -1, -2 and -3, and only -3 may
 * arrive.
 */
package com.obnetor.xfdm.core.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.AnalyticsConfigProvider
import com.obnetor.appupdate.OpenPanelStartupCoordinator
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.media.cache.MediaCacheEvent
import com.obnetor.xfdm.core.media.cache.MediaCacheModule
import com.obnetor.xfdm.core.media.cache.MediaCacheRouteDecision
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Analytics as AnalyticsFactory joins it: events reach the backend only after consent and opt-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnalyticsOptInTest {
    @Test
    fun eventsAreSentOnlyWithConsentAndOptIn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val state = AnalyticsFactory.createRuntimeState()
        val holder = AnalyticsFactory.createClientHolder()
        val initializer = AnalyticsFactory.createInitializer(state, holder, AnalyticsFactory.createEventQueue(context), AnalyticsFactory.createHttpClient())
        val tracker = AnalyticsFactory.createTracker(state, holder)
        val startup = OpenPanelStartupCoordinator(initializer)
        val marker = UUID.randomUUID().toString()
        // The pattern on the bare marker also matches every suffixed event, so this counts all of
        // this run's report-sheet events together.
        val sent = "select count(*) from analytics_events where body::text like '%$marker%'"

        // no privacy consent: analytics is not started and nothing is sent
        assertFalse(startup.shouldOpen(false, AnalyticsConfigProvider.provideConfig()))
        // With the coordinator refusing to open, enabling collection alone must not send the -1
        // event.
        tracker.setCollectionEnabled(true)
        tracker.setListener(AnalyticsEvents.reportSheetOpened("$marker-1"))
        // consent given, analytics opt-in off: still nothing
        assertTrue(startup.shouldOpen(true, AnalyticsConfigProvider.provideConfig()))
        tracker.setCollectionEnabled(false)
        tracker.setListener(AnalyticsEvents.reportSheetOpened("$marker-2"))
        // opted in: the event goes out
        tracker.setCollectionEnabled(true)
        tracker.setListener(AnalyticsEvents.reportSheetOpened("$marker-3"))
        // awaitCount polls until one row arrives. The two-second sleep then gives a late -1 or -2
        // event time to land, so an exact count of 1 shows they were not sent.
        assertEquals(1, ReplacementDb.awaitCount(sent, 1))
        Thread.sleep(2_000)
        assertEquals(1, ReplacementDb.count(sent))
        // This checks that the single stored row is the -3 event.
        assertEquals(1, ReplacementDb.count("select count(*) from analytics_events where body::text like '%$marker-3%'"))
        // media cache events reach analytics through the cache event listener the media cache is given
        MediaCacheModule.provideCacheEventListener(MediaCacheModule.createSourceRegistry(), tracker)
            .onCacheEvent(MediaCacheEvent.Route(MediaCacheRouteDecision.Hit, keySchema = "$marker-cache"))
        // The route event carries the marker in its key schema, so a stored body containing it
        // shows the listener forwarded the event to the tracker.
        assertEquals(1, ReplacementDb.awaitCount("select count(*) from analytics_events where body::text like '%$marker-cache%'", 1))
    }
}
