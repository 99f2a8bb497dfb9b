/*
 * Sets up the app when its process starts, using fields that Hilt injects. In the main process it
 * registers the recovery, network-policy and network-path services. It then starts two coroutines
 * that clear the media cache, one on a six-hour timer and one on each new cache level. A third
 * coroutine migrates consent, starts crash and problem reporting, may set up heap-dump analysis,
 * tracks the signed-in account and refreshes three remote-backed sources, one after another. In
 * any other process only the two reporting coordinators start. The class also supplies Coil's
 * singleton image loader.
 */
package com.obnetor.appupdate

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheNetworkPolicyCoordinator
import com.obnetor.xfdm.core.network.NetworkPathMonitor
import com.obnetor.xfdm.core.network.SupabaseEndpointRefresher
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.Observer
import com.obnetor.xfdm.core.observability.OomHeapDumpCoordinator
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.repository.settings.PlaybackQoeSamplingRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase

import dagger.hilt.android.HiltAndroidApp

import javax.inject.Inject
import javax.inject.Provider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import java.util.concurrent.CancellationException

// Six hours.
private const val MEDIA_CACHE_CLEAR_INTERVAL_MS = 6 * 60 * 60 * 1000L

@HiltAndroidApp(Application::class)
class XfdmApplication : Hilt_XfdmApplication(), SingletonImageLoader.Factory {

    @Inject
    lateinit var applicationScope: CoroutineScope

    @Inject
    lateinit var userPreferencesRepository: UserPreferencesRepository

    /**
     * Provider fields are resolved only when get() is called, so services that only the main
     * process uses are not requested by the secondary-process path.
     */
    @Inject
    lateinit var imageLoaderFactory: Provider<ImageLoaderFactory>

    @Inject
    @XfdmImageOkHttpClient
    lateinit var imageOkHttpClient: Provider<OkHttpClient>

    @Inject
    lateinit var mediaCacheMaintenanceCoordinator: Provider<MediaCacheMaintenanceCoordinator>

    @Inject
    lateinit var mediaCacheNetworkPolicyCoordinator: Provider<MediaCacheNetworkPolicyCoordinator>

    @Inject
    lateinit var networkPathMonitor: Provider<NetworkPathMonitor>

    @Inject
    lateinit var authRecoveryLifecycle: Provider<AuthRecoveryLifecycle>

    @Inject
    lateinit var mediaDownloadRecoveryLifecycle: Provider<MediaDownloadRecoveryLifecycle>

    @Inject
    lateinit var crashReporter: Observer

    @Inject
    lateinit var problemReporter: ProblemReporter

    @Inject
    lateinit var supabaseEndpointRefresher: Provider<SupabaseEndpointRefresher>

    @Inject
    lateinit var adRuntimeConfigRepository: Provider<UserPreferenceRepository>

    @Inject
    lateinit var playbackQoeSamplingRepository: Provider<PlaybackQoeSamplingRepository>

    @Inject
    lateinit var observeCurrentUser: Provider<ObserveSessionUseCase>

    @Inject
    lateinit var oomHeapDump: Provider<OomHeapDumpCoordinator>

    /**
     * Coil calls this when it first needs its singleton loader, which is when the factory and the
     * image OkHttp client are fetched.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        imageLoaderFactory.get().newImageLoader(context, imageOkHttpClient.get())

    override fun onCreate() {
        // The generated Hilt base injects the fields during its onCreate, so no lateinit field may
        // be read before this call.
        super.onCreate()

        // Application.getProcessName() needs API 28 or newer.
        val processName = Application.getProcessName()
        // A process whose name does not match the package takes the reduced startup path and skips
        // all of the main-process setup below.
        if (!matchesPackageName(processName, packageName)) {
            startSecondaryProcess()
            return
        }

        // Fetched once, so both maintenance coroutines share this one coordinator instance.
        val mediaCacheMaintenance = mediaCacheMaintenanceCoordinator.get()
        authRecoveryLifecycle.get().registerObservers()
        mediaDownloadRecoveryLifecycle.get().registerLifecycleObserver()
        mediaCacheNetworkPolicyCoordinator.get().start()
        networkPathMonitor.get().registerNetworkCallback()

        // Run media cache maintenance every six hours, starting six hours after launch.
        applicationScope.launch {
            // The first clear happens a full interval (21,600,000 ms) after launch, not at
            // startup.
            delay(MEDIA_CACHE_CLEAR_INTERVAL_MS)
            while (isActive) {
                try {
                    withContext(Dispatchers.IO) {
                        mediaCacheMaintenance.clearCache()
                    }
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown, so cancelling the application scope ends the loop
                    // instead of being reported as a storage failure.
                    throw cancellation
                } catch (exception: Exception) {
                    // A reported failure does not end the loop; the next attempt follows after
                    // another full interval.
                    problemReporter.report(
                        problem = AppProblem(
                            feature = ProblemFeature.Cache,
                            operation = ProblemOperation.CacheMaintenance,
                            code = ProblemCode.StorageFailed,
                            severity = ProblemSeverity.Warning,
                            recovery = ProblemRecovery.Degraded
                        ),
                        cause = exception
                    )
                }
                delay(MEDIA_CACHE_CLEAR_INTERVAL_MS)
            }
        }

        // Run media cache maintenance whenever the media cache level changes.
        applicationScope.launch {
            // The first emitted level also triggers a clear. An emission equal to the previous one
            // is dropped, so re-saving the same level does not clear the cache again.
            userPreferencesRepository.mediaCacheLevelFlow
                .distinctUntilChanged()
                .collect { level ->
                    try {
                        withContext(Dispatchers.IO) {
                            mediaCacheMaintenance.clearCache()
                        }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (exception: Exception) {
                        problemReporter.report(
                            problem = AppProblem(
                                feature = ProblemFeature.Cache,
                                operation = ProblemOperation.CacheMaintenance,
                                code = ProblemCode.StorageFailed,
                                severity = ProblemSeverity.Warning,
                                recovery = ProblemRecovery.Degraded
                            ),
                            cause = exception
                        )
                    }
                }
        }

        applicationScope.launch {
            // This runs first and within the same coroutine, so the coordinators below read
            // crashReportingAllowedFlow only after the migration finishes.
            userPreferencesRepository.migrateLegacyPrivacyConsent()

            val crashInitResult = CrashReportingStartupCoordinator(crashReporter).start(
                crashReportingAllowed = userPreferencesRepository.crashReportingAllowedFlow,
                config = ObservabilityConfigs.provideAnalyticsConfig()
            )
            // Problem reporting follows the same consent flow as crash reporting.
            val crashReleaseResult = ProblemReportingStartupCoordinator(problemReporter).start(
                problemReportingAllowed = userPreferencesRepository.crashReportingAllowedFlow,
                config = ObservabilityConfigs.provideSentryConfig(true)
            )
            // Heap-dump handling is installed only when at least one of the two start results
            // reports blocksStartup().
            if (
                crashInitResult.blocksStartup() ||
                crashReleaseResult.blocksStartup()
            ) {
                oomHeapDump.get().apply {
                    install()
                    // The analysis of the last dump runs in its own coroutine on IO, so the
                    // refreshes below do not wait for it.
                    launch(Dispatchers.IO) {
                        analyzeLastDump()
                    }
                }
            }
            launch {
                // A child coroutine is used because collecting the session flow may never finish,
                // and it would otherwise block the refreshes. Each emission replaces the reported
                // account, and null is passed when there is no user.
                observeCurrentUser.get().observeSession().collect { user ->
                    problemReporter.setAccount(user?.toDiagnostic())
                }
            }

            try {
                // The three refreshes run in order, and each failure is swallowed so the next one
                // still runs.
                adRuntimeConfigRepository.get().loadPreferences()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // A failed refresh must not stop startup.
            }
            try {
                playbackQoeSamplingRepository.get().refresh()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // A failed refresh must not stop startup.
            }

            try {
                // Any failure here is ignored without a report.
                supabaseEndpointRefresher.get().refresh()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Only reporting is started here, with the same consent flow as the main process. ANR and
     * native crash reporting are turned off and the Sentry config receives false. The start
     * results are not checked, so no heap-dump handling is set up in this process.
     */
    fun startSecondaryProcess() {
        applicationScope.launch {
            CrashReportingStartupCoordinator(crashReporter).start(
                crashReportingAllowed = userPreferencesRepository.crashReportingAllowedFlow,
                config = ObservabilityConfigs.provideAnalyticsConfig().copy(
                    anrReportingEnabled = false,
                    nativeCrashReportingEnabled = false
                )
            )
            ProblemReportingStartupCoordinator(problemReporter).start(
                problemReportingAllowed = userPreferencesRepository.crashReportingAllowedFlow,
                config = ObservabilityConfigs.provideSentryConfig(false)
            )
        }
    }
}
