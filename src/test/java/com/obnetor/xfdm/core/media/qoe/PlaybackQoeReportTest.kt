/*
 * Builds a reporter through ObservabilityFactory, starts problem reporting with consent given, and
 * runs one playback session through the tracker PlaybackQoeModule provides, ending it with a
 * terminal error. After a Sentry flush it reads the crash reports ReplacementDb stored since the
 * test began and expects both a transaction and an event carrying the session id.
 */
package com.obnetor.xfdm.core.media.qoe

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.ObservabilityConfigs
import com.obnetor.appupdate.ProblemReportingStartupCoordinator
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.observability.ObservabilityFactory
import com.obnetor.xfdm.core.observability.SamplingConfig
import com.obnetor.xfdm.domain.model.play.PlaybackErrorHandling
import com.obnetor.xfdm.domain.model.play.PlaybackSessionEndReason
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * P9: the playback session tracker, as PlaybackQoeModule joins it to the problem reporter, sends a
 * session's error event and its session report; both reach the replacement backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaybackQoeReportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val reporter = ObservabilityFactory.createReporter(context, SamplingConfig())

    @After
    fun close() = reporter.close()

    @Test
    fun sessionErrorAndReportReachTheServer() = runBlocking {
        // The last report id before this test, so reports from earlier runs are not counted.
        val since = ReplacementDb.lastCrashReportId()
        // Started before the session, with flowOf(true) giving consent up front, so reporting is
        // running when the error is sent.
        ProblemReportingStartupCoordinator(reporter, Dispatchers.Default).start(flowOf(true), ObservabilityConfigs.provideSentryConfig(true))
        val tracker = PlaybackQoeModule.providePlaybackSessionTracker(context, reporter)
        val sessionId = tracker.startSession(102, 1, PlaybackSessionEndReason.UserExit)
        tracker.reportError(102, PlaybackErrorHandling.Terminal)
        // Waits up to 5000 ms for queued envelopes to be sent before the database is read.
        Sentry.flush(5_000)
        val reports = ReplacementDb.crashReports(since)
        // The reports' text is the failure message, so a failing run shows what did arrive.
        assertTrue(reports.toString(), reports.any { sessionId in it && "\"type\":\"transaction\"" in it })
        assertTrue(reports.toString(), reports.any { sessionId in it && "\"type\":\"event\"" in it })
    }
}
