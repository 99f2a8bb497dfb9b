package com.obnetor.xfdm.data.repository.download

import android.os.SystemClock
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.SignedUrlUtils
import com.obnetor.xfdm.core.media.cache.CacheClearer
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.cache.MediaCacheKeyResolver
import com.obnetor.xfdm.core.media.cache.StableMediaCacheKeyFactory
import com.obnetor.xfdm.core.media.download.DownloadWindowPlanner
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadSpaceDecision
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import downloads.DownloadSequence
import app.cache.store.RemoteCacheStore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val remote: PlayRemoteSource,
    private val clientSessionProvider: StatusSource,
    private val validator: MediaCacheKeyResolver,
    private val dao: OfflineDownloadDao,
    private val runtime: MediaDownloadRuntime,
    private val storage: MediaDownloadStorage,
    private val storageGate: DownloadWindowPlanner,
    private val authorizationResolver: DownloadEnqueuer,
    private val groupIndex: MediaCacheIndex,
    private val cacheMaintenance: CacheClearer,
    private val keyFactory: StableMediaCacheKeyFactory,
    private val attachmentCoordinator: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
    private val authorizationCoordinator: MediaAuthorizationCoordinator,
    private val reauthorizationLimiter: DownloadReauthorizationLimiter
) : RemoteCacheStore {
    // A trusted wall-clock time paired with the monotonic clock reading taken at the same moment.
    private data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long
    )

    private var renewalJob: Job? = null
    private var lastRenewalNanos: Long? = null
    private var baseBackoffMillis = 60_000L
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    private val downloadMutex = Mutex()
    private val appScopeMutex = Mutex()
    private val planScratchMutex = Mutex()
    private val anchorsMutex = Any()
    private var transparentRenewalClockNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() }
    private val anchors = ConcurrentHashMap<String, TrustedClockAnchor>()
    private val inFlightJobs = ConcurrentHashMap<String, Job>()
    private val jobsByKey = ConcurrentHashMap<String, Job>()
    private val keyedMutexes = ConcurrentHashMap<String, Int>()
    private val repairMutex = Mutex()
    private val downloadSequence = DownloadSequence()

    init {
        // Reconciliation runs only when availability flips, not on every runtime state emission.
        scope.launch {
            runtime.state
                .map { state -> state.isAvailable }
                .distinctUntilChanged()
                .collect { available -> reconcileDownloads(available) }
        }
        scope.launch {
            // Every state emission is synced, including ones that do not change availability.
            runtime.state.collect { states -> syncDownloadStateFlow(states) }
        }
    }

    private fun reportCacheProblem(
        code: ProblemCode,
        type: String,
        cacheState: String,
        transferState: Any? = null
    ) {
        reportResolveResult(
            code,
            type,
            ProblemContext.of(
                ProblemContextKey.CacheState to cacheState,
                ProblemContextKey.TransferState to transferState
            )
        )
    }

    private fun reportDownloadFailure(
        itemId: Long,
        type: MediaDownloadFailure,
        code: ProblemCode,
        reason: AndroidPlaybackFailure? = null,
        status: Int? = null,
        message: String? = null,
        detail: String? = null,
        throwable: Throwable? = null,
        severity: ProblemSeverity = ProblemSeverity.Error
    ) {
        reportProblem(
            ProblemOperation.StartDownload,
            code,
            throwable,
            severity,
            ProblemRecovery.TerminalFailure,
            ProblemContext.of(
                ProblemContextKey.ErrorType to type,
                ProblemContextKey.ErrorCode to (message ?: detail ?: reason),
                ProblemContextKey.HttpStatus to status,
                ProblemContextKey.RuntimeAvailable to runtime.isRunning(),
                ProblemContextKey.ItemId to itemId
            )
        )
    }

    private fun recordTrustedClockEntry(itemId: String, authExpiresAt: Long) {
        // The wall time is never earlier than the current time, even when the expiry is already in
        // the past.
        val wall = max(authExpiresAt, System.currentTimeMillis())
        // This is a monotonic reading in milliseconds, taken at the same moment as the wall time
        // so the two can be paired.
        val elapsed = System.nanoTime() / 1_000_000L
        anchors[itemId] = TrustedClockAnchor(
            wallEpochMillis = wall,
            elapsedMillis = elapsed
        )
    }

    private fun refreshAuthorizationState(item: OfflineDownloadWithGroup) {
        val download = item.download
        // Only downloads that carry an expiry get their authorization refreshed.
        if (download.authExpiresAt == null) {
            return
        }
        val url = runtime.getPlaybackUrl(download.downloadId) ?: return
        // The coordinator already tracks this URL, so it is left as is.
        if (authorizationCoordinator.getExpiryFor(url) != null) {
            return
        }
        // A URL whose expiry cannot be parsed is recorded with 0.
        updateAuthorization(download.downloadId, url, SignedUrlUtils.parseExpiry(url) ?: 0L)
    }

    // Exponential backoff capped at 30 minutes; gives up after six attempts.
    private fun retryAutomaticRepairLater(key: String, expiresAt: Long?) {
        // Counts attempts per key. merge stores 1 on the first call and adds 1 after that, so the
        // returned value is the attempt number.
        val attempt = keyedMutexes.merge(key, 1, Int::plus) ?: 1
        // After the sixth attempt nothing more is scheduled for this key.
        if (attempt > 6) return
        // The delay doubles from the base and is capped at 30 minutes. With a 60 s base, attempts
        // 1–6 wait 60 s, 120 s, 240 s, 480 s, 960 s and then 1800 s instead of 1920 s. Limiting
        // the shift to 10 keeps the shift count bounded.
        val backoffDelay = kotlin.math.min(baseBackoffMillis shl min(attempt - 1, 10), 30 * 60 * 1_000L)
        // A positive expiresAt is multiplied by 1000 and used when it is longer than the backoff.
        // For example, 120 gives 120_000 ms against a 60_000 ms backoff. A null, zero or negative
        // value leaves only the backoff.
        val authDelay = expiresAt?.takeIf { it > 0L }?.let { max(it * 1_000L, backoffDelay) } ?: run {
            backoffDelay
        }
        scheduleAutomaticRepair(key, authDelay)
    }

    private fun scheduleAutomaticRepair(key: String, delayMillis: Long) {
        // The job starts lazily so that a job losing the putIfAbsent race below is cancelled
        // before it ever runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMillis)
            scheduleAutomaticRepairJob(key, delayMillis)
        }
        // Only one pending repair job is kept per key. A later request while one is registered is
        // dropped.
        if (jobsByKey.putIfAbsent(key, job) == null) {
            job.start()
        } else {
            job.cancel()
        }
    }

    private fun planDownloadWindow(
        totalSize: Long,
        entryKey: String
    ): MediaDownloadSpaceDecision {
        // The planner is given the current entry's bytes so that space already held by this entry
        // can be counted.
        return storageGate.planRequest(
            cacheSize = storage.getTotalBytes(),
            availableSpace = storage.getAvailableBytes(),
            estimatedSize = totalSize,
            currentEntryBytes = storage.getEntryBytes(entryKey)
        )
    }

}
