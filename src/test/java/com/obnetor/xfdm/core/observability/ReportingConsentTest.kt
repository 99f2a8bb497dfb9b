/*
 * Robolectric tests check that crash and problem reporting stay idle until the user consents, and
 * that reports sent afterwards reach ReplacementDb. Each test instance builds its own preferences
 * store, reporter and observer sink. startReporting runs the crash and problem start-up
 * coordinators, which both read the crashReportingAllowed flow. A test must call startReporting
 * before acceptPrivacyPolicy, because the accept awaits consentRead, and only the flow's first
 * emission completes it. Assertions query ReplacementDb from a crash report id taken before
 * anything is sent, and only after Sentry.flush has pushed queued events out.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.CrashReportingStartupCoordinator
import com.obnetor.appupdate.ObservabilityConfigs
import com.obnetor.appupdate.ProblemReportingStartupCoordinator
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.network.SupabaseHostPool
import com.obnetor.xfdm.core.network.SupabaseNetworkModule
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnosticsViewModel
import com.obnetor.xfdm.core.ui.component.XfdmErrorState
import com.obnetor.xfdm.core.ui.component.rememberXfdmErrorDiagnostics
import com.obnetor.xfdm.data.repository.diagnostics.ConnectivityTransportProbe
import com.obnetor.xfdm.data.repository.diagnostics.DiagnosticsFactory
import com.obnetor.xfdm.data.repository.diagnostics.NetworkDiagnosticsRepositoryImpl
import com.obnetor.xfdm.data.repository.diagnostics.OkHttpDnsProbe
import com.obnetor.xfdm.data.repository.diagnostics.OkHttpReachabilityProbe
import com.obnetor.xfdm.data.repository.status.StatusRepositoryImpl
import com.obnetor.xfdm.data.status.LookglassStatusRemoteDataSource
import com.obnetor.xfdm.data.status.StatusClientConfig
import com.obnetor.xfdm.data.status.StatusResponseParser
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import io.sentry.Sentry
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import theme.XfdmTheme
import shark.HprofHeader
import shark.HprofRecord.HeapDumpRecord.ObjectRecord.ClassDumpRecord
import shark.HprofRecord.HeapDumpRecord.ObjectRecord.InstanceDumpRecord
import shark.HprofRecord.HeapDumpRecord.ObjectRecord.PrimitiveArrayDumpRecord.ByteArrayDump
import shark.HprofRecord.LoadClassRecord
import shark.HprofRecord.StringRecord
import shark.HprofWriter

/**
 * Crash and problem reporting as ObservabilityFactory joins them and XfdmApplication starts them:
 * nothing is set up or sent before the user allows crash reporting; afterwards reports, with
 * their breadcrumbs, reach the replacement backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReportingConsentTest {
    /**
     * Only problemReportCarriesBreadcrumbs uses this rule, through showErrorScreen and
     * sendProblemReport; the other tests never set content.
     */
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test method, so each test gets a new temporary
     * directory and no earlier test's accept carries over; the store's scope is never cancelled.
     */
    private val preferences = UserPreferencesRepository(Files.createTempDirectory("prefs").toFile().let { dir ->
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { File(dir, "p.preferences_pb") }
    })
    /**
     * Built with the default SamplingConfig, and closed again in close() after each test.
     */
    private val reporter = ObservabilityFactory.createReporter(context, SamplingConfig())
    /**
     * The observer is built over reporter; recordError, the crash start-up and the heap dump
     * coordinator all go through it.
     */
    private val observer = ObservabilityFactory.createSink(context, reporter)

    @After
    fun close() = reporter.close()

    /**
     * Done once the start-ups have read consent. DataStore 1.1.7 loses an edit that overlaps a collection's first
     * read (the read carries the edit's version, so the edit's own update is dropped): the accept waits for it.
     */
    private val consentRead = CompletableDeferred<Unit>()
    /**
     * onEach runs on every emission, but completing an already completed CompletableDeferred does
     * nothing, so only the first read of consent counts.
     */
    private val crashReportingAllowed = preferences.crashReportingAllowedFlow.onEach { consentRead.complete(Unit) }

    /** Both start-ups wait for consent, as XfdmApplication runs them. */
    private fun CoroutineScope.startReporting() = async(Dispatchers.Default) {
        // The problem start-up starts only after the crash start-up's start returns, and the
        // deferred's value is the problem start-up's result, which the tests compare with
        // ReporterInitResult.Initialized.
        CrashReportingStartupCoordinator(observer, Dispatchers.Default)
            .start(crashReportingAllowed, ObservabilityConfigs.provideAnalyticsConfig())
        ProblemReportingStartupCoordinator(reporter, Dispatchers.Default)
            .start(crashReportingAllowed, ObservabilityConfigs.provideSentryConfig(true))
    }

    /** The consent screen's accept, once the start-ups wait for it. */
    private suspend fun acceptPrivacyPolicy() {
        // Nothing collects crashReportingAllowed until startReporting runs, so calling this first
        // would suspend forever.
        consentRead.await()
        preferences.acceptPrivacyPolicy()
    }

    @Test
    fun crashReportsWaitForConsent() = runBlocking {
        // Reports are read from this id on, so reports left by earlier tests do not count.
        val since = ReplacementDb.lastCrashReportId()
        val started = startReporting()
        // Half a second with no consent: the start-ups must still be suspended waiting for it.
        delay(500)
        assertFalse(started.isCompleted)
        // Recorded while reporting is not set up; the last assertion requires that it never
        // reaches the backend.
        observer.recordError(IllegalStateException("before-consent"))
        acceptPrivacyPolicy() // the consent screen's accept
        assertEquals(ReporterInitResult.Initialized.INSTANCE, started.await())
        observer.recordError(IllegalStateException("after-consent"))
        // Waits up to five seconds for queued events to be sent before the database is queried.
        Sentry.flush(5_000)
        val reports = ReplacementDb.crashReports(since)
        assertTrue(reports.any { "after-consent" in it })
        assertFalse(reports.any { "before-consent" in it })
    }

    /** An error screen as the routes compose it, its diagnostics view model under the route's key. */
    private fun showErrorScreen() {
        // The view model is created in this store under "home-error", the same key the composition
        // passes to rememberXfdmErrorDiagnostics, and the store reaches the composition through
        // LocalViewModelStoreOwner.
        val store = ViewModelStore()
        ViewModelProvider(store, viewModelFactory { initializer {
            XfdmErrorDiagnosticsViewModel(
                NetworkDiagnosticsRepositoryImpl(ConnectivityTransportProbe(context), OkHttpDnsProbe(Dns.SYSTEM),
                    OkHttpReachabilityProbe(OkHttpClient(), SupabaseHostPool("127.0.0.1", emptyList()),
                        DiagnosticsFactory.authHealthUrl(), SupabaseNetworkModule.publishableKey), DiagnosticsFactory.healthUrl()),
                GetServiceStatusUseCase(StatusRepositoryImpl(LookglassStatusRemoteDataSource(StatusClientConfig.provideStatusClient(context,
                    OkHttpClient()), StatusClientConfig.provideStatusKey(), StatusResponseParser()), NoOpBridge)),
                context, reporter)
        } })["home-error", XfdmErrorDiagnosticsViewModel::class.java]
        // Adapts the bare store so it can be provided as LocalViewModelStoreOwner below.
        val owner = object : ViewModelStoreOwner { override val viewModelStore = store }
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                XfdmTheme { XfdmErrorState(null, "加载失败", diagnostics = rememberXfdmErrorDiagnostics("home-error")) }
            }
        }
        // Clicks the 技术细节 node first, because sendProblemReport expects the 发送问题报告 node to be
        // reachable afterwards.
        compose.onNodeWithText("技术细节").performScrollTo().performClick()
    }

    /** The error screen's "send problem report" (技术细节 → 发送问题报告). */
    private fun sendProblemReport(): String? {
        ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1)) // past the actions' click debounce
        compose.onNodeWithText("发送问题报告").performScrollTo().performClick()
        // Waits for the click's work to settle, so the toast read next belongs to this click.
        compose.waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun problemReportCarriesBreadcrumbs() {
        showErrorScreen()
        // before consent the reporter drops everything
        assertEquals("未开启问题报告，未发送", sendProblemReport())
        // This scope is not tied to the test; the deferred is only polled, because this test runs
        // outside runBlocking.
        val started = CoroutineScope(Dispatchers.Default).startReporting()
        runBlocking { acceptPrivacyPolicy() } // the consent screen's accept
        // Polls for up to 20 seconds while compose idles, until both start-ups have finished.
        compose.waitUntil(20_000) { started.isCompleted }
        // a breadcrumb state the reporter keeps as it is (no identifier-like text)
        val marker = "state_" + UUID.randomUUID().toString().filter(Char::isLetter)
        val since = ReplacementDb.lastCrashReportId()
        // Added before the problem is reported, so the report and the user report below can both
        // carry it.
        reporter.addBreadcrumb(ProblemBreadcrumb(ProblemFeature.Playback, ProblemOperation.entries.first(), marker, ProblemContext.EMPTY))
        val problem = AppProblem(ProblemFeature.Playback, ProblemOperation.entries.first(), ProblemCode.entries.first(),
            ProblemSeverity.Error, ProblemRecovery.entries.first(), ProblemContext.EMPTY)
        // A non-null result shows that the reporter accepts problems once the start-ups have
        // finished.
        assertTrue(reporter.report(problem, IllegalStateException("cause")) != null)
        // "send problem report" on the error screen: a user report with the breadcrumbs gathered so far
        assertEquals("已发送问题报告", sendProblemReport())
        Sentry.flush(5_000)
        val reports = ReplacementDb.crashReports(since)
        // The expected code joins the feature, operation and problem code wire names with dots, in
        // that order.
        val code = listOf(problem.feature.wireName, problem.operation.wireName, problem.code.wireName).joinToString(".")
        // The code and the marker must be found in the same report, which shows the breadcrumb
        // travelled with the problem.
        assertTrue(reports.any { code in it && marker in it })
        assertTrue(reports.any { "user_problem_report" in it && marker in it })
    }

    @Test
    fun heapDumpLeftByAnOutOfMemoryCrashIsAnalysedAtStart() = runBlocking {
        // Consent is given before the dump is written, so the heap summary can be sent.
        val started = startReporting()
        acceptPrivacyPolicy() // the consent screen's accept
        started.await()
        // the dump the crash handler writes on an OutOfMemoryError, here a small one
        val className = "oom.Holder" + UUID.randomUUID().toString().replace("-", "")
        // The dump goes under noBackupFilesDir at oom/last_oom.hprof; mkdirs creates the oom
        // folder if it is missing.
        val dump = File(context.noBackupFilesDir, "oom/last_oom.hprof").apply { parentFile!!.mkdirs() }
        HprofWriter.openWriterFor(dump, HprofHeader()).use { writer ->
            writer.write(StringRecord(100, className))
            writer.write(LoadClassRecord(1, 200, 0, 100))
            // Class 200 has no superclass, no loader, no fields and an instance size of 8 bytes.
            writer.write(ClassDumpRecord(200, 0, 0, 0, 0, 0, 8, emptyList(), emptyList()))
            // One instance, id 300, of class 200 with 8 bytes of field data.
            writer.write(InstanceDumpRecord(300, 0, 200, ByteArray(8)))
            // Three byte arrays, ids 400 to 402, of 4096 bytes each; the summary is expected to
            // list them as "4096x3".
            repeat(3) { writer.write(ByteArrayDump(400L + it, 0, ByteArray(4096) { b -> b.toByte() })) }
        }
        val since = ReplacementDb.lastCrashReportId()
        val coordinator = OomHeapDumpCoordinator(context, observer)
        // install runs before analyzeLastDump, the order this test relies on.
        coordinator.install()
        // Returns true for a dump it has analysed; the timeout gives the retainer step up to ten
        // seconds.
        assertTrue(coordinator.analyzeLastDump(retainerTimeoutMillis = 10_000))
        // The dump file is deleted once it has been analysed.
        assertFalse(dump.exists())
        Sentry.flush(5_000)
        assertTrue(ReplacementDb.crashReports(since).any { "heap_summary" in it && className in it && "4096x3" in it })
    }
}
