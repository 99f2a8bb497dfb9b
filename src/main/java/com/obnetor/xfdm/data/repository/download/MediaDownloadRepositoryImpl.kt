/*
 * Serves offline media downloads by tying together stored download rows, a download runtime, a
 * cache group index and a remote play service. At construction, two collectors follow the
 * runtime's state: one runs reconcile whenever the runtime becomes available, and the other
 * forwards every state list to the state collectors. Start, resume and repair end in
 * issueAndEnqueue. It checks the server's envelope, marks the cache group as downloading, writes
 * the group, download and link rows under setupMutex and hands a plan to the runtime. Lease
 * renewal and reauthorization write back to the rows and to per-download trusted clock anchors.
 * Locks are taken per episode or per download first, then the shared downloadMutex.
 */
package com.obnetor.xfdm.data.repository.download

import app.cache.store.DownloadRequestResult
import app.cache.store.LicenseState
import app.cache.store.MediaDownloadAttachments
import app.cache.store.MediaDownloadId
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadPlan
import app.cache.store.MediaDownloadState
import app.cache.store.MediaDownloadStorageSummary
import app.cache.store.OfflineArtworkRef
import app.cache.store.OfflineLeaseEvaluator
import app.cache.store.ServerDecision
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.media.auth.MediaAuthTokenProvider
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationFailure
import com.obnetor.xfdm.core.media.auth.ReauthResult
import com.obnetor.xfdm.core.media.auth.SignedMediaUrl
import com.obnetor.xfdm.core.media.auth.SignedUrlUtils
import com.obnetor.xfdm.core.media.cache.CacheClearer
import com.obnetor.xfdm.core.media.cache.CacheGroupKey
import com.obnetor.xfdm.core.media.cache.CacheSizeCalculator
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.cache.MediaCacheKeyResolver
import com.obnetor.xfdm.core.media.cache.MediaCacheKind
import com.obnetor.xfdm.core.media.cache.MediaCacheLookupResult
import com.obnetor.xfdm.core.media.cache.MediaCacheProtectionState
import com.obnetor.xfdm.core.media.cache.StableMediaCacheKeyFactory
import com.obnetor.xfdm.core.media.download.DownloadWindowPlanner
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimePlan
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.media.download.MediaDownloadSpaceDecision
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.download.MediaCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadArtworkProjection
import com.obnetor.xfdm.data.local.download.OfflineDownloadCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup
import com.obnetor.xfdm.data.supabase.play.AndroidMediaDownloadEnvelope
import com.obnetor.xfdm.data.supabase.play.AndroidOfflineLeaseRenewalItemResult
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.data.supabase.play.OfflineLease
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.data.supabase.play.PlaybackLookupResult
import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import com.obnetor.xfdm.domain.model.download.MediaDownloadIntegrity
import com.obnetor.xfdm.domain.model.download.OfflineArtworkKind
import com.obnetor.xfdm.domain.model.download.OfflineLeaseResult
import com.obnetor.xfdm.domain.repository.MediaDownloadRepository
import java.io.IOException
import java.util.concurrent.CancellationException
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
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Singleton, so the anchors map, locks and renewal state are shared by every caller. It combines
 * stored download rows with live engine state into MediaDownloadItem values.
 */
@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val cacheValidator: MediaCacheKeyResolver,
    internal val offlineDownloadDao: OfflineDownloadDao,
    internal val downloadEngine: MediaDownloadRuntime,
    internal val cacheFileSizer: MediaDownloadStorage,
    private val storageGate: DownloadWindowPlanner,
    private val authorizationResolver: DownloadEnqueuer,
    internal val cacheGroups: MediaCacheIndex,
    private val cacheEntryPreparer: CacheClearer,
    private val cacheKeyFactory: StableMediaCacheKeyFactory,
    private val cacheStore: DownloadSyncRepository,
    internal val problemReporter: ProblemReporter,
    private val authorizationCoordinator: MediaAuthorizationCoordinator,
    internal val downloadReauthorizationLimiter: DownloadReauthorizationLimiter
) : MediaDownloadRepository {
    // A trusted wall-clock time paired with the monotonic clock reading taken at the same moment.
    private data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long
    )

    /**
     * The background renewal started by launchTransparentRenewal. It is read and replaced only
     * inside synchronized(lock).
     */
    private var renewalJob: Job? = null
    /**
     * The nanoClock reading taken when the last transparent renewal was launched. It is null until
     * the first launch, so the first call is never throttled.
     */
    private var lastRenewalNanos: Long? = null
    /**
     * Starting delay for retryAutomaticRepairLater. Each later attempt doubles it, up to the
     * 30-minute cap.
     */
    private var baseBackoffMillis = 60_000L
    /**
     * State collectors, delayed repairs, attachment syncs and renewals run here. With a
     * SupervisorJob, one failing child does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Per-download-id locks, taken by deleteLocked before the shared downloadMutex.
     */
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    /**
     * Held by reconcile, pause, the last step of resume, deletion, lease renewal writes and
     * reauthorization expiry writes, so these steps never interleave.
     */
    internal val downloadMutex = Mutex()
    /**
     * Held by delete and deleteAll around each deleteLocked call.
     */
    private val storageMutex = Mutex()
    /**
     * Monotonic nanosecond source, used here only to throttle launchTransparentRenewal.
     */
    private var nanoClock: () -> Long = TransparentRenewalClockNanos
    /**
     * Trusted clock anchors keyed by download id. recordTrustedClockEntry replaces them outright,
     * while computeElapsedMillis only moves them forward.
     */
    private val anchors = ConcurrentHashMap<String, TrustedClockAnchor>()
    /**
     * Maps a download id to its bytes downloaded when an authorization failure was first seen.
     * While an entry exists, further authorization failures for that id schedule no immediate
     * repair, until ensureNotCancelled removes it.
     */
    internal val inFlightJobs = ConcurrentHashMap<String, Long>()
    /**
     * Pending automatic repair job per download id. Only the first job scheduled for a key is kept
     * and started.
     */
    internal val jobsByKey = ConcurrentHashMap<String, Job>()
    /**
     * Automatic repair attempt counts per download id. ensureNotCancelled clears them.
     */
    private val keyedMutexes = ConcurrentHashMap<String, Int>()
    /**
     * Keeps refreshOfflineLeases runs from overlapping.
     */
    private val repairMutex = Mutex()
    // Guards the writes that set up a download.
    private val setupMutex = Mutex()
    /**
     * Monitor that guards renewalJob and lastRenewalNanos.
     */
    private val lock = Any()
    /**
     * Lets only one reauthorization reissue reach the server at a time, across all downloads.
     */
    private val reauthorizationMutex = Mutex()
    /**
     * Per-episode locks shared by resume, repair and pause. They are keyed by episode id, not
     * download id.
     */
    internal val operationsByKey = ConcurrentHashMap<Long, Mutex>()
    internal val monotonicClock = OfflineLeaseEvaluator()

    /**
     * Both collectors start as soon as the singleton is built and run for the life of scope.
     */
    init {
        scope.launch {
            // isAvailable is read again on every state emission. distinctUntilChanged always
            // passes the first value, so reconcile also runs at startup if the runtime is already
            // available, and it runs again after each change from unavailable to available.
            downloadEngine.state
                .map { downloadEngine.isAvailable }
                .distinctUntilChanged()
                .collect { available -> reconcileDownloads(available) }
        }
        scope.launch {
            // Every runtime state list is forwarded unfiltered, including lists equal to the
            // previous one.
            downloadEngine.state.collect { states -> syncDownloadStateFlow(states) }
        }
    }

    private suspend fun reconcileDownloads(available: Boolean) {
        // A change to unavailable does nothing.
        if (available) reconcile()
    }

    private suspend fun syncDownloadStateFlow(states: List<MediaDownloadRuntimeState>) {
        // Both collectors are built anew for each list and called in sequence, so the second one's
        // emit starts only after the first one's returns.
        ReconcileDownloadsCollector(this).emit(states)
        MediaDownloadStateCollector(this).emit(states)
    }

    internal fun reportCacheProblem(
        code: ProblemCode,
        type: String,
        cacheState: String,
        transferState: Any? = null
    ) {
        // The transfer state is passed through as given. reportResolveResult uses the type string
        // to decide between a reported problem and a breadcrumb.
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
        // Every failure sent here is filed under StartDownload with TerminalFailure recovery.
        // ErrorCode takes the first non-null of message, detail and reason, so passing message
        // "runtime_unavailable" hides any reason given alongside it.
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
                ProblemContextKey.RuntimeAvailable to downloadEngine.isRunning(),
                ProblemContextKey.ItemId to itemId
            )
        )
    }

    private fun recordTrustedClockEntry(itemId: String, authExpiresAt: Long) {
        // The wall time is never earlier than the device clock: an expiry of 1,000 with the clock
        // at 5,000 anchors at 5,000. Any existing anchor is replaced, even one estimating a later
        // time.
        val wall = max(authExpiresAt, System.currentTimeMillis())
        // Monotonic milliseconds, so later estimates from this anchor are unaffected by changes to
        // the device wall clock.
        val elapsed = System.nanoTime() / 1_000_000L
        anchors[itemId] = TrustedClockAnchor(
            wallEpochMillis = wall,
            elapsedMillis = elapsed
        )
    }

    /**
     * Registers the download's current signed URL with the authorization coordinator when no
     * expiry is known for it yet.
     */
    private fun refreshAuthorizationState(item: OfflineDownloadWithGroup) {
        val download = item.download
        // Downloads stored without an auth expiry get no authorization context here.
        if (download.authExpiresAt == null) {
            return
        }
        val url = downloadEngine.getResolvedOnlineSource(download.downloadId) ?: return
        // A known expiry for this URL means a context is already registered, so it is left
        // untouched.
        if (authorizationCoordinator.getExpiryFor(url) != null) {
            return
        }
        // A URL with no parseable expiry passes 0L, not null, so a context is still registered
        // rather than unregistered.
        updateAuthorization(download.downloadId, url, SignedUrlUtils.parseExpiry(url) ?: 0L)
    }

    // Exponential backoff capped at 30 minutes; gives up after six attempts.
    internal fun retryAutomaticRepairLater(key: String, expiresAt: Long?) {
        // merge stores and returns the incremented count: 1 on the first call for a key, then 2,
        // and so on until ensureNotCancelled clears it.
        val attempt = keyedMutexes.merge(key, 1, Int::plus) ?: 1
        // The seventh and later calls for a key schedule nothing.
        if (attempt > 6) return
        // From the 60,000 ms start, attempt n waits 60,000 × 2^(n-1) ms. That gives 60,000,
        // 120,000, 240,000, 480,000 and 960,000 ms, then 1,920,000 ms capped to 1,800,000 on the
        // sixth attempt. The shift is limited to 10 places.
        val backoffDelay = kotlin.math.min(baseBackoffMillis shl min(attempt - 1, 10), 30 * 60 * 1_000L)
        // expiresAt arrives here as a retry-after in seconds. A positive value wins when it is
        // longer: 300 s on attempt 1 gives max(300,000, 60,000) = 300,000 ms. Null, zero or
        // negative values fall back to the backoff.
        val authDelay = expiresAt?.takeIf { it > 0L }?.let { max(it * 1_000L, backoffDelay) } ?: run {
            backoffDelay
        }
        scheduleAutomaticRepair(key, authDelay)
    }

    internal fun scheduleAutomaticRepair(key: String, delayMillis: Long) {
        // Created LAZY so it runs only if it wins the registration below.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMillis)
            // Once the delay has passed, the repair runs with this repository and the key.
            AutomaticRepairJob(0L, this@MediaDownloadRepositoryImpl, key).run()
        }
        // putIfAbsent is atomic. If a repair is already pending for the key, the new job is
        // cancelled without starting, and only the first scheduled delay applies.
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
        // The planner receives the cache's total bytes, free internal bytes, the requested length
        // and the bytes already cached under entryKey.
        return storageGate.planRequest(
            estimatedSizeBytes = cacheFileSizer.getTotalBytes(),
            availableInternalBytes = cacheFileSizer.getAvailableBytes(),
            cacheContentLength = totalSize,
            cacheResponseBytes = cacheFileSizer.getEntryBytes(entryKey)
        )
    }

    // Estimates the current wall-clock time from the anchor kept for [key].
    private fun computeElapsedMillis(key: String, previousWall: Long?, previousElapsed: Long?, wallEpochMillis: Long): Long {
        val now = System.nanoTime() / 1_000_000L
        // compute runs atomically per key, so concurrent estimates cannot each install a different
        // anchor. The lambda always returns an anchor, which makes the non-null assertion hold.
        val anchor = anchors.compute(key) { k, current -> resolveTrustedAnchor(wallEpochMillis, previousWall, previousElapsed, now, k, current) }!!
        // With an anchor of wall 1,000,000 taken at elapsed 500, a reading of 2,500 estimates
        // 1,002,000. If the reading is below the anchor's, the gap counts as 0 and the anchor's
        // wall time is returned.
        return anchor.wallEpochMillis + maxOf(now - anchor.elapsedMillis, 0L)
    }

    // Keeps the current anchor unless the given trusted wall time is ahead of its estimate.
    @Suppress("UNUSED_PARAMETER")
    private fun resolveTrustedAnchor(
        wallEpochMillis: Long,
        previousWall: Long?,
        previousElapsed: Long?,
        now: Long,
        key: String,
        current: TrustedClockAnchor?,
    ): TrustedClockAnchor {
        // The later of the two trusted wall times is used. Without previousWall, wallEpochMillis
        // is used alone.
        val trustedWall = max(wallEpochMillis, previousWall ?: wallEpochMillis)
        // Take an anchor of 10,000 at elapsed 100 and a reading of 600, which estimates 10,500. A
        // trusted wall of 10,400 keeps that anchor, while 11,000 replaces it.
        if (current != null && current.wallEpochMillis + maxOf(now - current.elapsedMillis, 0L) >= trustedWall) {
            return current
        }
        // A new anchor ties trustedWall to previousElapsed when one is given, otherwise to the
        // current reading.
        return TrustedClockAnchor(trustedWall, previousElapsed ?: now)
    }

    // The latest time the lease can trust: its issue time, the last trusted time and the clock
    // anchor carried forward on the monotonic clock.
    @Suppress("UNUSED_PARAMETER")
    internal fun computeRenewalDeadline(downloadId: String, issuedAt: Long?, trustedAt: Long?, systemNow: Long): Long =
        computeElapsedMillis(downloadId, trustedAt, null, max(issuedAt ?: 0L, trustedAt ?: 0L))

    /**
     * Merges one stored row, its runtime state if any, its artwork rows and the danmaku flag into
     * the item shown to callers.
     */
    private fun buildSnapshot(
        row: OfflineDownloadWithGroup,
        state: MediaDownloadRuntimeState?,
        artworks: List<OfflineDownloadArtworkProjection>,
        danmakuAvailable: Boolean
    ): MediaDownloadItem {
        val entity = row.download


        // Integrity strings other than the three listed, and null, count as Pending.
        val manifestIntegrity = when (entity.integrityState) {
            "complete" -> MediaDownloadIntegrity.Complete
            "incomplete" -> MediaDownloadIntegrity.Incomplete
            "repair_required" -> MediaDownloadIntegrity.RepairRequired
            else -> MediaDownloadIntegrity.Pending
        }

        val downloadState = when {
            // With no runtime entry, stored integrity alone decides. A complete manifest shows as
            // awaiting authorization, and anything else as needing repair.
            state == null -> {
                if (manifestIntegrity == MediaDownloadIntegrity.Complete) {
                    MediaDownloadState.TransferCompleteAwaitingAuthorization
                } else {
                    MediaDownloadState.RepairRequired
                }
            }
            else -> when (state.state) {
                MediaDownloadRuntimeState.State.Queued -> MediaDownloadState.Queued
                MediaDownloadRuntimeState.State.Downloading -> {
                    // Progress pairs the runtime's byte count and rate with the size stored on the
                    // row.
                    MediaDownloadState.Downloading(state.bytesDownloaded, entity.expectedBytes, state.networkBytesPerSecond)
                }
                MediaDownloadRuntimeState.State.Completed -> {
                    if (manifestIntegrity == MediaDownloadIntegrity.Complete) {
                        MediaDownloadState.TransferCompleteAwaitingAuthorization
                    } else {
                        MediaDownloadState.RepairRequired
                    }
                }
                MediaDownloadRuntimeState.State.Failed -> {
                    // The runtime's failure wins. The stored lastFailure name is the fallback, and
                    // when neither exists the state maps to Unexpected.
                    val failure = state.failure
                        ?: entity.lastFailure?.let { DownloadFailureMapper.findRuntimeFailure(it) }
                    val mapped = when (failure) {
                        MediaDownloadRuntimeState.Failure.Authorization -> MediaDownloadFailure.AuthorizationExpired
                        MediaDownloadRuntimeState.Failure.RateLimited -> MediaDownloadFailure.RateLimited
                        MediaDownloadRuntimeState.Failure.Storage -> MediaDownloadFailure.Storage
                        MediaDownloadRuntimeState.Failure.Source -> MediaDownloadFailure.SourceUnavailable
                        MediaDownloadRuntimeState.Failure.RevisionChanged -> MediaDownloadFailure.RevisionChanged
                        MediaDownloadRuntimeState.Failure.Network -> MediaDownloadFailure.Network
                        MediaDownloadRuntimeState.Failure.Unexpected, null -> MediaDownloadFailure.Unexpected
                    }
                    MediaDownloadState.Failed(mapped)
                }
                // Paused and the remaining inactive runtime state both show as paused.
                else -> MediaDownloadState.Paused
            }
        }

        return MediaDownloadItem(
            plan = MediaDownloadPlan(
                id = MediaDownloadId(entity.downloadId),
                animeId = entity.animeId,
                episodeId = entity.episodeId,
                contentIdentity = entity.contentIdentity,
                contentRevision = entity.contentRevision,
                rendition = entity.renditionId,
                expectedBytes = entity.expectedBytes,
                accessScope = if (entity.accessScope == "sage_account") {
                    // Only the exact string "sage_account" is account scoped. Any other value
                    // shows as a public installation.
                    MediaDownloadAccessScope.SageAccount
                } else {
                    MediaDownloadAccessScope.PublicInstallation
                }
            ),
            state = downloadState,
            integrity = manifestIntegrity,
            attachments = MediaDownloadAttachments(
                state = when (entity.attachmentState) {
                    "complete" -> MediaDownloadAttachmentState.Complete
                    "partial" -> MediaDownloadAttachmentState.Partial
                    else -> MediaDownloadAttachmentState.None
                },
                artwork = artworks.mapNotNull { artwork ->
                    val kind = when (artwork.kind) {
                        "poster" -> OfflineArtworkKind.Poster
                        "logo" -> OfflineArtworkKind.Logo
                        "cover" -> OfflineArtworkKind.Cover
                        "backdrop" -> OfflineArtworkKind.Backdrop
                        else -> null
                    }
                    // Artwork rows of an unknown kind are dropped, not turned into an error.
                    kind?.let { OfflineArtworkRef(artwork.assetHash, it) }
                },
                danmakuAvailable = danmakuAvailable
            )
        )
    }


    /**
     * Records one runtime state for its download and reacts to authorization-expired and rate-limited
     * failures. Cancellation is rethrown; any other failure is reported instead of propagating.
     */
    internal suspend fun trackTransferFailure(state: MediaDownloadRuntimeState) {
        try {
            when (state.state) {
                MediaDownloadRuntimeState.State.Downloading -> {
                    // Progress clears the stored failure, so a later Failed state without a
                    // runtime failure does not bring back an old one.
                    offlineDownloadDao.updateLastFailure(state.id, null)
                }

                MediaDownloadRuntimeState.State.Completed -> {
                    offlineDownloadDao.updateLastFailure(state.id, null)
                    // A finished transfer drops its authorization context.
                    authorizationCoordinator.unregisterContext(cacheKeyFor(state.id))
                }

                MediaDownloadRuntimeState.State.Failed -> {
                    // The failure is recorded only when the runtime carries one. Otherwise the
                    // stored lastFailure string is mapped instead.
                    val failure = state.failure?.also {
                        offlineDownloadDao.updateLastFailure(state.id, it.name)
                    }
                        ?: offlineDownloadDao.findDownload(state.id)
                            ?.download
                            ?.lastFailure
                            ?.let { DownloadFailureMapper.findRuntimeFailure(it) }
                    when (failure) {
                        MediaDownloadRuntimeState.Failure.Authorization -> {
                            // The bytes downloaded so far are recorded for the id, or 0 when the
                            // runtime has no entry for it.
                            val progress = downloadEngine.state.value.firstOrNull { it.id == state.id }?.bytesDownloaded ?: 0L
                            // Only the first authorization failure for an id schedules an
                            // immediate repair. Later ones are ignored until ensureNotCancelled
                            // removes the entry.
                            if (inFlightJobs.putIfAbsent(state.id, progress) == null) {
                                scheduleAutomaticRepair(state.id, 0L)
                            }
                        }

                        MediaDownloadRuntimeState.Failure.RateLimited -> {
                            // The runtime's retry-after, in seconds, feeds the backoff in
                            // retryAutomaticRepairLater.
                            retryAutomaticRepairLater(state.id, state.retryAfterSeconds)
                        }

                        else -> Unit
                    }
                }

                else -> Unit
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Filed as StateInconsistent under ReconcileDownload, with the default Error severity
            // and Degraded recovery.
            reportProblem(ProblemOperation.ReconcileDownload, ProblemCode.StateInconsistent, e)
        }
    }

    override fun start() {
        downloadEngine.start()
    }

    // Brings stored downloads, runtime state and cache protection back in line.
    override suspend fun reconcile() {
        withContext(Dispatchers.IO) {
            // The whole pass holds downloadMutex, so it never interleaves with pause, the last
            // step of resume, deletion or lease writes.
            downloadMutex.withLock {
                // Downloads are restored first. Runtime state is then read once, so later changes
                // during this pass are not seen.
                downloadEngine.restoreDownloads()
                val stored = offlineDownloadDao.loadAllDownloads()
                val runtimeStates = downloadEngine.state.value.associateBy { it.id }
                val knownIds = stored.mapTo(HashSet()) { it.download.downloadId }
                // Runtime entries with no stored row are removed, so only stored downloads stay
                // tracked.
                runtimeStates.keys
                    .filterNot(knownIds::contains)
                    .forEach { runCatching { downloadEngine.remove(it) } }
                // Each stored row is settled on its own, and return@forEach moves on to the next
                // row.
                stored.forEach { item ->
                    val groupHash = item.groupHash
                        ?: run {
                            // A row with no linked group is reported, flagged repair_required and
                            // skipped.
                            reportProblem(
                                ProblemOperation.ReconcileDownload,
                                ProblemCode.StateInconsistent,
                                context = ProblemContext.of(
                                    ProblemContextKey.CacheState to "group_missing",
                                ),
                            )
                            offlineDownloadDao.updateStatus(
                                item.download.downloadId,
                                "repair_required",
                                System.currentTimeMillis(),
                            )
                            return@forEach
                        }
                    cacheGroups.updateSpan(CacheGroupKey(groupHash, ""), System.currentTimeMillis())
                    val runtime = runtimeStates[item.download.downloadId]
                    // Coverage is checked against the group, the stored expected size and the
                    // runtime's local source for this download.
                    val storedComplete = cacheFileSizer.hasCompleteCoverage(
                        groupHash,
                        item.download.expectedBytes,
                        downloadEngine.getLocalPlaybackSource(item.download.downloadId),
                    )
                    // A group is Protected only when it is fully covered and its runtime entry is
                    // completed or absent. Otherwise, even a covered group stays Downloading.
                    cacheGroups.setProtectionState(
                        groupHash,
                        if (storedComplete && (runtime == null || runtime.state == MediaDownloadRuntimeState.State.Completed)) {
                            MediaCacheProtectionState.Protected
                        } else {
                            MediaCacheProtectionState.Downloading
                        },
                    )
                    if (runtime == null) {
                        // With no runtime entry, the item counts as complete only if its storage
                        // checks out.
                        offlineDownloadDao.updateStatus(
                            item.download.downloadId,
                            if (storedComplete) "complete" else "repair_required",
                            System.currentTimeMillis(),
                        )
                        return@forEach
                    }
                    // A completed runtime entry is settled exactly like a missing one, by stored
                    // coverage.
                    if (runtime.state == MediaDownloadRuntimeState.State.Completed) {
                        offlineDownloadDao.updateStatus(
                            item.download.downloadId,
                            if (storedComplete) "complete" else "repair_required",
                            System.currentTimeMillis(),
                        )
                        return@forEach
                    }
                    // Only rows with an active runtime entry get here. The runtime is given the
                    // stored size and the signed URL is registered if needed, and a failure in
                    // either marks the row for repair.
                    try {
                        downloadEngine.updateExpectedBytes(item.download.downloadId, item.download.expectedBytes)
                        refreshAuthorizationState(item)
                    } catch (error: Exception) {
                        reportProblem(
                            ProblemOperation.ReconcileDownload,
                            ProblemCode.StateInconsistent,
                            error,
                        )
                        offlineDownloadDao.updateStatus(
                            item.download.downloadId,
                            "repair_required",
                            System.currentTimeMillis(),
                        )
                    }
                }
                // One timestamp is shared by every released group in this pass.
                val clearedAt = System.currentTimeMillis()
                // Groups no longer linked to any download become Disposable. From then on,
                // calculateCachedBytes counts them as streaming cache.
                offlineDownloadDao.loadUnlinkedMediaGroups().forEach { cleared ->
                    offlineDownloadDao.releaseMediaGroup(cleared.groupHash, clearedAt)
                    cacheGroups.setProtectionState(cleared.groupHash, MediaCacheProtectionState.Disposable)
                }
                // The index is flushed and attachments synced before completed downloads release
                // their tracking.
                cacheGroups.flush()
                cacheStore.syncAll()
                // Filters on the integrity read at the start of the pass, not on the statuses just
                // written.
                stored.filter { it.download.integrityState == "complete" }.forEach { item ->
                    purgeItem(item.download.downloadId)
                }
                // The mutex stays held until the runtime is settled, so the next run sees settled
                // state.
                downloadEngine.awaitSettled()
            }
        }
    }

    /**
     * Forwards to the attachment store with the flag set to true. launchAttachmentSync passes
     * false for the same call.
     */
    override suspend fun retryAttachments(id: String): MediaDownloadAttachmentState = cacheStore.sync(id, true)

    /**
     * Renews the leases of the stored offline downloads in chunks and applies
     * the server's decision for each download.
     */
    override suspend fun refreshOfflineLeases(currentUserId: String?): OfflineLeaseResult = withContext(Dispatchers.IO) {
            // repairMutex is taken first and downloadMutex inside it, for each chunk's writes.
            repairMutex.withLock {
                val items = offlineDownloadDao
                    .loadAllDownloads()
                    .filter {
                        // A row qualifies only with a non-blank lease id and installation binding
                        // and no stored must_revoke decision, so revoked rows are never sent
                        // again.
                        it.download.leaseId != null &&
                            !it.download.leaseId.isNullOrBlank() &&
                            it.download.installationBinding != null &&
                            !it.download.installationBinding.isNullOrBlank() &&
                            it.download.lastServerDecision != "must_revoke"
                    }
                if (items.isEmpty()) {
                    // With nothing eligible to renew, this returns UpToDate rather than an
                    // all-zero summary.
                    return@withLock OfflineLeaseResult.UpToDate
                }
                var renewed = 0
                var updateAvailable = 0
                var unchanged = 0
                var mustRevoke = 0
                // Leases are sent in requests of at most 50, one request after another. For
                // example, 120 rows give chunks of 50, 50 and 20.
                items.chunked(50).forEach { chunk ->
                    val chunkByDownload = chunk.associateBy { item -> item.download.downloadId }
                    val result = renewLeases(
                        chunk.map {
                            OfflineLease(
                                downloadId = it.download.downloadId,
                                leaseId = requireNotNull(it.download.leaseId),
                                installationBinding = requireNotNull(it.download.installationBinding),
                            )
                        },
                    )
                    when (result) {
                        is PlaybackLookupResult.Failure -> {
                            // A failed chunk ends the whole run with one outcome. Counts from
                            // earlier chunks are left out of the result, but their database writes
                            // remain.
                            return@withLock when (result.reason) {
                                AndroidPlaybackFailure.RecoverableTransport -> OfflineLeaseResult.Offline
                                AndroidPlaybackFailure.ClientSessionRequired,
                                AndroidPlaybackFailure.ClientSessionExpired,
                                AndroidPlaybackFailure.ServiceUnavailable,
                                AndroidPlaybackFailure.RateLimited,
                                -> OfflineLeaseResult.Unavailable

                                else -> OfflineLeaseResult.Failed
                            }
                        }

                        is PlaybackLookupResult.Success -> {
                            // Entries of any other type are dropped here and then caught by the
                            // size check below.
                            val entries = result.results.filterIsInstance<AndroidOfflineLeaseRenewalItemResult>()
                            val entriesById = entries
                                .associateBy { it.downloadId }
                            // If a chunk of 50 is answered for 48 distinct ids, 2 are added to
                            // unchanged.
                            val duplicateCount = chunk.size - entriesById.size
                            // The response is refused if it has duplicate ids, entries of another
                            // type, or ids that were not requested. For example, a chunk answered
                            // with ids a, a and b has 2 distinct ids against 3 results.
                            if (entriesById.size != result.results.size ||
                                entriesById.any { (downloadId, _) -> !chunkByDownload.containsKey(downloadId) }
                            ) {
                                reportProblem(
                                    operation = ProblemOperation.RenewOfflineLease,
                                    code = ProblemCode.InvalidContract,
                                    context = ProblemContext.of(
                                        ProblemContextKey.ItemCountBucket to "response_mismatch",
                                    ),
                                )
                                return@withLock OfflineLeaseResult.Unavailable
                            }
                            // Requested downloads missing from the response count as unchanged.
                            unchanged += duplicateCount
                            // One timestamp is used for every write in this chunk.
                            val done = System.currentTimeMillis()
                            // The chunk's writes are applied while holding downloadMutex, nested
                            // inside repairMutex.
                            downloadMutex.withLock {
                                entriesById.forEach { (downloadId, entry) ->
                                    when (entry) {
                                        is AndroidOfflineLeaseRenewalItemResult.Rejected -> {
                                            // A rejected renewal leaves the stored row untouched.
                                            unchanged += 1
                                        }

                                        is AndroidOfflineLeaseRenewalItemResult.MustRevoke -> {
                                            // The revocation is stored with the server's effective
                                            // time, and the clock anchor is moved to at least that
                                            // time.
                                            offlineDownloadDao
                                                .updateServerDecision(
                                                    entry.downloadId,
                                                    "must_revoke",
                                                    entry.effectiveAtEpochMillis,
                                                    done,
                                                )
                                            recordTrustedClockEntry(entry.downloadId, entry.effectiveAtEpochMillis)
                                            mustRevoke += 1
                                        }

                                        is AndroidOfflineLeaseRenewalItemResult.Renewed -> {
                                            val entity = chunkByDownload.getValue(entry.downloadId).download
                                            // For account-scoped rows, the stored owner must be
                                            // non-blank and must equal both the server's owner and
                                            // the signed-in user. Public rows must have no owner
                                            // on either side.
                                            val accountMatchesCurrentSession =
                                                if (entity.accessScope == "sage_account") {
                                                    !entity.ownerUserId.isNullOrBlank() &&
                                                        entry.ownerUserId == entity.ownerUserId &&
                                                        entry.ownerUserId == currentUserId
                                                } else {
                                                    entity.ownerUserId == null && entry.ownerUserId == null
                                                }
                                            // A renewal applies only to the same lease id and
                                            // content revision with a matching account. Otherwise
                                            // it counts as unchanged and nothing is written.
                                            if (
                                                entry.leaseId != entity.leaseId ||
                                                entry.currentRevision != entity.contentRevision ||
                                                !accountMatchesCurrentSession
                                            ) {
                                                unchanged += 1
                                                return@forEach
                                            }
                                            // The issue time is stored both as the lease issue
                                            // time and as the last trusted time. The decision
                                            // becomes "update_available" or "valid".
                                            offlineDownloadDao
                                                .updateLease(
                                                    entry.downloadId,
                                                    entry.leaseId,
                                                    entry.issuedAtEpochMillis,
                                                    entry.validUntilEpochMillis,
                                                    entry.ownerUserId,
                                                    if (entry.updateAvailable) {
                                                        "update_available"
                                                    } else {
                                                        "valid"
                                                    },
                                                    entry.issuedAtEpochMillis,
                                                    done,
                                                )
                                            // The anchor uses the server's issue time, and for
                                            // revocation the effective time.
                                            recordTrustedClockEntry(entry.downloadId, entry.issuedAtEpochMillis)
                                            // Every applied renewal counts as renewed, and
                                            // updateAvailable counts the subset that has an
                                            // update.
                                            renewed += 1
                                            if (entry.updateAvailable) {
                                                updateAvailable += 1
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when every chunk succeeded.
                OfflineLeaseResult.Summary(
                    renewed,
                    updateAvailable,
                    mustRevoke,
                    unchanged,
                )
            }
        }

    /**
     * Emits a storage summary whenever download rows or runtime states change. The runtime list is
     * copied and compared, so a runtime emission equal to the last one is skipped.
     */
    override fun observeAll(): Flow<MediaDownloadStorageSummary> =
        combine(
            offlineDownloadDao.observeDownloads(),
            downloadEngine.state
                .map { runtimeStates -> runtimeStates.toList() }
                .distinctUntilChanged(),
        ) { rows, runtimeStates ->
            val runtimeById = runtimeStates.associateBy { it.id }
            // Total, available, streaming-cache and reserved bytes are queried again on each
            // emission, on the IO dispatcher set by flowOn.
            MediaDownloadStorageSummary(
                totalBytes = cacheFileSizer.getTotalBytes(),
                availableBytes = cacheFileSizer.getAvailableBytes(),
                // Running downloads count their current bytes, finished ones their full size.
                downloadBytes = rows.sumOf { row ->
                    val download = row.download
                    // A running download counts its live bytes, clamped to 0..expectedBytes: with
                    // expectedBytes 100, a reported 120 counts as 100 and -5 as 0. Without a
                    // runtime entry, only a "complete" download counts, at its full size.
                    runtimeById[download.downloadId]
                        ?.bytesDownloaded
                        ?.coerceIn(0L, download.expectedBytes)
                        ?: when (download.integrityState) {
                            "complete" -> download.expectedBytes
                            else -> 0L
                        }
                },
                streamingCacheBytes = calculateCachedBytes(),
                reservedBytes = CacheSizeCalculator.computeCacheSize(cacheFileSizer.getTotalBytes()),
            )
        }
            .flowOn(Dispatchers.IO)

    override suspend fun awaitIdle() {
        withContext(Dispatchers.IO) {
            // Runs the disposable cache clearer on IO and returns when it finishes.
            DisposableCacheClearer(this@MediaDownloadRepositoryImpl).run()
        }
    }

    /**
     * Emits the full item list whenever rows, artwork, danmaku snapshots or runtime states change.
     * Items keep the order of the rows.
     */
    override fun observeChanges(): Flow<List<MediaDownloadItem>> =
        combine(
            offlineDownloadDao.observeDownloads(),
            offlineDownloadDao.observeArtworks(),
            offlineDownloadDao.observeDanmakuSnapshots(),
            downloadEngine.state,
        ) { rows, artworks, snapshots, runtimeStates ->
            val artworksByDownload = artworks.groupBy { it.downloadId }
            val runtimeById = runtimeStates.associateBy { it.id }
            val snapshotById = snapshots
                .associateBy { it.downloadId }

            rows.map { row ->
                val download = row.download
                val runtime = runtimeById[download.downloadId]
                val snapshot = snapshotById[download.downloadId]
                // Danmaku counts as available only for a snapshot whose status is "complete". A
                // missing snapshot means false.
                val danmakuDownloaded = snapshot?.status == "complete"
                buildSnapshot(
                    row,
                    runtime,
                    artworksByDownload[download.downloadId].orEmpty(),
                    danmakuDownloaded,
                )
            }
        }

    override suspend fun resolveOfflinePlayback(episodeId: Long, currentUserId: String?): LicenseState {
        return withContext(Dispatchers.IO) {
            // The resolution itself runs on the IO dispatcher.
            resolveOfflinePlaybackBody(episodeId, currentUserId)
        }
    }

    // Cancels any running job for the key and forgets its tracked state.
    fun ensureNotCancelled(downloadId: String) {
        // The job is taken out of the map before it is cancelled, so a job registered under the
        // same id afterwards is left running. Dropping the attempt count means the next repair
        // for this id starts its backoff again.
        jobsByKey.remove(downloadId)?.cancel()
        keyedMutexes.remove(downloadId)
        inFlightJobs.remove(downloadId)
    }

    // Once a download is complete its repair tracking and authorization context are released.
    internal fun purgeItem(downloadId: String) {
        ensureNotCancelled(downloadId)
        // reconcile calls this for every row whose stored integrity was "complete" at the start of
        // its pass.
        authorizationCoordinator.unregisterContext(cacheKeyFor(downloadId))
    }

    override suspend fun resume(id: String): DownloadRequestResult = withContext(Dispatchers.IO) {
        // This first read only supplies the episode id for the lock. The row is read again once
        // the lock is held.
        val before = offlineDownloadDao.findDownload(id)
            ?: return@withContext DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
        operationsByKey.getOrPut(before.download.episodeId) { Mutex() }.withLock {
            val entity = offlineDownloadDao.findDownload(id)
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
            val state = downloadEngine.state.value.firstOrNull { it.id == id }
            // A download the engine reports as Failed is issued again, before the cache clear and
            // the space check below.
            if (state?.state == MediaDownloadRuntimeState.State.Failed) {
                // A failed download is issued again from the server rather than resumed.
                return@withLock issueAndEnqueue(entity.download.episodeId, entity)
            }
            val groupHash = entity.groupHash
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
            // The cache is cleared and the runtime allowed to settle before space is planned.
            cacheEntryPreparer.clearCache()
            downloadEngine.awaitSettled()
            // Space is planned for the stored size against the bytes already cached for this
            // group. A refusal carries the extra bytes needed, the reserve size and whether the
            // reserve blocked it.
            val result = planDownloadWindow(entity.download.expectedBytes, groupHash)
            if (!result.allowed) {
                return@withLock DownloadRequestResult.Rejected(
                    reason = MediaDownloadFailure.InsufficientSpace,
                    requiredBytes = result.requiredAdditionalBytes,
                    reservedBytes = result.reservedBytes,
                    blockedByReserve = result.blockedByReserve,
                )
            }
            // Existence is checked once more under the shared download mutex, right before the
            // engine resumes the entry.
            downloadMutex.withLock {
                offlineDownloadDao.findDownload(id)
                    ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                downloadEngine.resume(id)
                // created = false marks the resume of an existing download.
                DownloadRequestResult.Accepted(MediaDownloadId(id), created = false)
            }
        }
    }

    private suspend fun clientSessionStatus(forceRefresh: Boolean): ClientTrustState =
        try {
            // A result that is not a ClientTrustState fails the cast, and like any other exception
            // it becomes Unavailable. Cancellation still propagates.
            networkClient.fetchStatus(forceRefresh) as ClientTrustState
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ClientTrustState.Unavailable()
        }

    /**
     * Builds problem context from independently sourced state. The data state classes describe
     * whether the cache key, cached content and cache group each exist.
     */
    internal fun buildProblemContext(
        downloadId: String,
        groupHash: String,
        cacheKey: String?,
        sizeBytes: Long,
        cacheState: String,
        state: Any?,
    ): ProblemContext {
        // The runtime's length, the cached length and the index entry are each read on their own,
        // so disagreement between them shows in the context.
        val contentLength = downloadEngine.getExpectedBytes(downloadId)
        val coveredBytes = cacheFileSizer.findEntryLength(cacheKey, sizeBytes)
        // The checks run in order. A present key with 0 covered bytes gives "group_empty" when the
        // group holds 0 bytes, and "key_empty" otherwise.
        val dataState = when {
            cacheKey == null -> "index_key_missing"
            coveredBytes == null -> "cache_unavailable"
            coveredBytes > 0 -> "key_partial"
            cacheFileSizer.getEntryBytes(groupHash) == 0L -> "group_empty"
            else -> "key_empty"
        }
        val cachedGroup = cacheGroups.cachedKeys.firstOrNull { it.groupHash == groupHash }
        // A group absent from the cached key list is reported as "unindexed".
        val groupState = cachedGroup?.protectionState ?: "unindexed"
        // Null when the runtime reports no length, so no match is claimed either way.
        val lengthMatches = contentLength?.let { it == sizeBytes }
        return ProblemContext.of(
            ProblemContextKey.CacheState to cacheState,
            ProblemContextKey.TransferState to state,
            ProblemContextKey.GroupState to groupState,
            ProblemContextKey.DataState to dataState,
            ProblemContextKey.ExpectedBytes to sizeBytes,
            ProblemContextKey.ContentLength to contentLength,
            ProblemContextKey.LengthMatch to lengthMatches,
            ProblemContextKey.CoveredBytes to coveredBytes,
        )
    }

    override suspend fun repair(id: String): DownloadRequestResult = withContext(Dispatchers.IO) {
        // Unknown ids are rejected before any lock is taken.
        val download = offlineDownloadDao.findDownload(id)
            ?: return@withContext DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
        // Repairs of the same episode run one at a time. On a ConcurrentHashMap, getOrPut goes
        // through putIfAbsent, so callers racing here end up sharing one Mutex.
        val mutex = operationsByKey.getOrPut(download.download.episodeId) { Mutex() }
        mutex.withLock {
            // Re-read under the episode lock so changes made while waiting are seen.
            val current = offlineDownloadDao.findDownload(id)
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
            // A repair issues the download again under the same id, so the engine continues from
            // the bytes already cached.
            issueAndEnqueue(current.download.episodeId, current)
        }
    }

    // Deletes a download while holding its lock and the shared download lock, then cleans up its
    // runtime, file, database and cache records.
    suspend fun deleteLocked(downloadId: String) {
        // Pending repair tracking and the authorization context are dropped before the row lookup
        // and before any lock, so they are cleared even for an id that has no row.
        ensureNotCancelled(downloadId)
        authorizationCoordinator.unregisterContext(cacheKeyFor(downloadId))
        val download = offlineDownloadDao.findDownload(downloadId) ?: return
        // Locks are taken per download first, then the shared download lock. On a
        // ConcurrentHashMap, getOrPut hands concurrent callers the same Mutex for an id.
        mutexes.getOrPut(download.download.downloadId) { Mutex() }.withLock {
            downloadMutex.withLock {
                // Re-read under both locks. A row deleted in the meantime ends the call without
                // error.
                val currentDownload = offlineDownloadDao.findDownload(downloadId) ?: return@withLock
                try {
                    try {
                        // TimeoutCancellationException is a CancellationException, so it must be
                        // caught here before the outer handler rethrows it. A removal timeout only
                        // leaves a breadcrumb, and deletion continues.
                        downloadEngine.remove(downloadId)
                    } catch (error: TimeoutCancellationException) {
                        problemReporter.addBreadcrumb(
                            ProblemBreadcrumb(
                                ProblemFeature.Download,
                                ProblemOperation.DeleteDownload,
                                "runtime_removal_pending",
                                ProblemContext.of(),
                            )
                        )
                    }
                    cacheStore.delete(downloadId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    reportProblem(ProblemOperation.DeleteDownload, ProblemCode.StorageFailed, error)
                    // Rethrowing here leaves the database rows in place, since they are deleted
                    // only after the files.
                    throw error
                }
                // Falls back to the group hash read earlier. With neither, cache cleanup is
                // skipped.
                val deletedGroupHash = offlineDownloadDao.deleteDownloadWithRelations(downloadId)?.groupHash
                    ?: currentDownload.groupHash
                    ?: return@withLock
                try {
                    // Counted after this download's links are removed, so 0 means no other
                    // download shares the group.
                    val remainingDownloads = offlineDownloadDao.countGroupLinks(deletedGroupHash)
                    // Cached media is dropped only once no remaining download references this
                    // group.
                    if (remainingDownloads == 0) {
                        // Cached bytes, the group row and the index entry are removed in that
                        // order, and the index is then flushed.
                        cacheFileSizer.remove(deletedGroupHash)
                        offlineDownloadDao.releaseMediaGroup(deletedGroupHash, System.currentTimeMillis())
                        cacheGroups.remove(deletedGroupHash)
                        cacheGroups.flush()
                    }
                } catch (cleanupError: CancellationException) {
                    throw cleanupError
                } catch (cleanupError: Exception) {
                    // A cleanup failure is reported as a Degraded warning and not thrown, since
                    // the download rows are already gone.
                    reportProblem(
                        ProblemOperation.DeleteDownload,
                        ProblemCode.LocalCleanupFailed,
                        cleanupError,
                        ProblemSeverity.Warning,
                        ProblemRecovery.Degraded,
                        ProblemContext.of(ProblemContextKey.CacheState to "bytes_left"),
                    )
                }
            }
        }
    }

    override suspend fun pause(id: String) {
        withContext(Dispatchers.IO) {
            // Unknown ids return without taking any lock.
            val entry = offlineDownloadDao.findDownload(id) ?: return@withContext
            // Serialize per episode first, then across all downloads.
            operationsByKey.getOrPut(entry.download.episodeId) { Mutex() }.withLock {
                downloadMutex.withLock {
                    // Re-read the row under both locks, since it may have been deleted while
                    // waiting, and pause only if it still exists.
                    if (offlineDownloadDao.findDownload(id) != null) {
                        downloadEngine.pause(id)
                    }
                }
            }
        }
    }

    /**
     * Sums the cached bytes of Disposable groups only, each floored at 0. Protected and
     * downloading groups are left out.
     */
    fun calculateCachedBytes(): Long =
        cacheGroups
            .getCachedKeys()
            .asSequence()
            .filter { it.protectionState == MediaCacheProtectionState.Disposable }
            .sumOf { entry -> cacheFileSizer.getEntryBytes(entry.groupHash).coerceAtLeast(0L) }

    override suspend fun start(id: Long) =
        withContext(Dispatchers.IO) {
            // The start flow runs in StartOperation with this repository, on the IO dispatcher.
            StartOperation(id, this@MediaDownloadRepositoryImpl).run()
        }

    override suspend fun resumePending() {
        // The engine applies the network and parallelism settings once started; nothing else starts it.
        start()
        // Resumes every download the runtime holds, after starting the runtime.
        downloadEngine.resumeAll()
    }

    override suspend fun delete(id: String) {
        withContext(Dispatchers.IO) {
            // storageMutex keeps single and bulk deletes apart. deleteLocked then takes the
            // per-download lock and the shared lock.
            storageMutex.withLock { deleteLocked(id) }
        }
    }

    /**
     * The key under which a download's authorization context is registered and removed: id abc
     * gives "download:abc".
     */
    fun cacheKeyFor(id: String): String = "download:$id"

    override suspend fun deleteAll() {
        withContext(Dispatchers.IO) {
            // An exception from one deleteLocked call ends the loop, and later rows stay in place.
            storageMutex.withLock {
                // All rows are listed first, then each is deleted in turn, all under storageMutex
                // so no other storage step interleaves.
                offlineDownloadDao.loadAllDownloads().map { MediaDownloadId(it.download.downloadId) }.forEach { deleteLocked(it.value) }
            }
        }
    }

    /**
     * Asks the server for the episode and checks the answer against the cache context, access
     * rules and any existing row. It then claims space, writes the group, download and link rows,
     * and hands a plan to the runtime. Failures come back as Rejected results, except cancellation
     * and exceptions from the DAO, space planning and cache calls outside the try blocks.
     */
    internal suspend fun issueAndEnqueue(
        downloadId: Long,
        current: OfflineDownloadWithGroup?,
    ): DownloadRequestResult {
        // A stopped runtime is rejected as a storage failure before any server call.
        if (!downloadEngine.isRunning()) {
            reportDownloadFailure(downloadId, MediaDownloadFailure.Storage, ProblemCode.StorageFailed, message = "runtime_unavailable")
            return DownloadRequestResult.Rejected(MediaDownloadFailure.Storage)
        }
        downloadEngine.awaitSettled()
        return when (val acquired = issueDownload(downloadId)) {
            is MediaDownloadResult.Failure -> {
                val failure = DownloadFailureMapper.toDownloadFailure(acquired.reason)
                // Only failures the mapper marks retryable are reported, with session failures
                // coded SessionUnavailable. Every failure is returned with the server's
                // retry-after.
                if (DownloadFailureMapper.isRetryable(failure, acquired.reason)) {
                    reportDownloadFailure(
                        downloadId,
                        failure,
                        if (acquired.reason in DownloadFailureMapper.SESSION_FAILURES) ProblemCode.SessionUnavailable else ProblemCode.RetryExhausted,
                        reason = acquired.reason,
                        status = acquired.httpStatus,
                        detail = acquired.remoteCode,
                        severity = if (failure == MediaDownloadFailure.UnknownSize) {
                            // An unknown size is reported only as a warning.
                            ProblemSeverity.Warning
                        } else {
                            ProblemSeverity.Error
                        },
                    )
                }
                DownloadRequestResult.Rejected(failure, retryAfterSeconds = acquired.retryAfterSeconds)
            }
            is MediaDownloadResult.Success -> {
                val envelope = acquired.envelope
                // The server must answer for the same episode that was requested.
                if (envelope.episodeId != downloadId) {
                    reportDownloadFailure(downloadId, MediaDownloadFailure.SourceUnavailable, ProblemCode.InvalidContract, message = "episode_mismatch")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                // Any lookup result other than Valid rejects the download as unavailable.
                val context = (cacheValidator.resolve(DownloadFailureMapper.toCacheContext(envelope.cacheContext)) as? MediaCacheLookupResult.Valid)?.context
                    ?: return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                // Only MP4 content in the "source" rendition can be downloaded.
                if (context.kind != MediaCacheKind.Mp4 || envelope.renditionId != "source") {
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                // Any scope starting with "sage" counts as account scoped and is stored as
                // "sage_account".
                val accountScoped = envelope.accessScope.startsWith("sage")
                // Rejected when a public download carries an owner, an account download with a
                // lease has a blank owner, or any lease lacks an installation binding.
                if (
                    (!accountScoped && envelope.ownerUserId != null) ||
                    (accountScoped && envelope.leaseId != null && envelope.ownerUserId.isNullOrBlank()) ||
                    (envelope.leaseId != null && envelope.installationBinding.isNullOrBlank())
                ) {
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                // When an existing row was set up for a different content identity or revision,
                // this is rejected rather than overwritten. It is logged only as a breadcrumb.
                if (current != null && (
                        current.download.contentIdentity != context.contentIdentity.value ||
                            current.download.contentRevision != context.contentRevision.value
                        )
                ) {
                    problemReporter.addBreadcrumb(
                        ProblemBreadcrumb(
                            ProblemFeature.Download,
                            ProblemOperation.StartDownload,
                            "revision_changed",
                            ProblemContext.of(ProblemContextKey.ItemId to downloadId),
                        ),
                    )
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                }
                // A null key means no cache key could be built for this content and URL.
                val key = cacheKeyFactory.createKey(context, downloadId, "source", envelope.acquisitionUrl)
                    ?: return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                // An existing row keeps its download id, so the upserts below overwrite it rather
                // than adding a second download.
                val sessionId = current?.download?.downloadId ?: envelope.serverAttemptId
                // An IllegalArgumentException from the enqueuer counts as a content change. Any
                // other exception counts as unexpected.
                val authorization = try {
                    authorizationResolver.enqueue(
                        MediaAcquisitionAuthorization(
                            sessionId,
                            envelope.acquisitionUrl,
                            context.contentIdentity.value,
                            context.contentRevision.value,
                            envelope.authExpiresAtEpochSeconds,
                        ),
                        false,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: IllegalArgumentException) {
                    reportDownloadFailure(downloadId, MediaDownloadFailure.RevisionChanged, ProblemCode.StateInconsistent, message = "authorization_rejected")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                } catch (error: Exception) {
                    reportDownloadFailure(downloadId, MediaDownloadFailure.Unexpected, ProblemCode.UnexpectedException, message = error::class.java.simpleName, throwable = error)
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
                }
                // The authorization must echo the same download, identity and revision it was
                // requested for. Any drift is treated as RevisionChanged.
                if (
                    authorization.downloadId != sessionId ||
                    authorization.contentIdentity != context.contentIdentity.value ||
                    authorization.contentRevision != context.contentRevision.value
                ) {
                    reportDownloadFailure(downloadId, MediaDownloadFailure.RevisionChanged, ProblemCode.StateInconsistent, message = "authorization_mismatch")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                }
                // The expiry comes from the authorization, else from the signed URL, and may
                // remain null.
                val expiresAt = authorization.expiresAtEpochSeconds ?: SignedUrlUtils.parseExpiry(authorization.url)
                val now = System.currentTimeMillis()
                // The group is marked Downloading and flushed before the cache is cleared and
                // space is planned.
                cacheGroups.updateSpan(key.group, now)
                cacheGroups.setProtectionState(key.group.groupHash, MediaCacheProtectionState.Downloading)
                cacheGroups.flush()
                // Keep the group protected until the download row is linked to it.
                var generationPrepared = current?.groupHash == key.group.groupHash
                try {
                    cacheEntryPreparer.clearCache()
                    val reservation = planDownloadWindow(envelope.expectedBytes, key.group.groupHash)
                    // On refusal, the finally block returns the group to Disposable unless the
                    // existing row was already linked to this same group.
                    if (!reservation.allowed) {
                        return DownloadRequestResult.Rejected(
                            MediaDownloadFailure.InsufficientSpace,
                            reservation.requiredAdditionalBytes,
                            reservation.reservedBytes,
                            reservation.blockedByReserve,
                        )
                    }
                    // The group row, download row and link row are written in that order under
                    // setupMutex. The group is stored as "protected" with the bytes it currently
                    // holds.
                    return setupMutex.withLock {
                        offlineDownloadDao.upsertMediaCacheGroup(
                            MediaCacheGroupEntity(
                                key.group.groupHash,
                                context.keySchema,
                                "mp4",
                                envelope.animeId,
                                downloadId,
                                context.contentIdentity.value,
                                context.contentRevision.value,
                                "source",
                                context.normalizationProfile,
                                context.controlledOrigin,
                                context.scopePathPrefix,
                                "protected",
                                now,
                                envelope.expectedBytes,
                                cacheFileSizer.getEntryBytes(key.group.groupHash),
                                now,
                                now,
                            ),
                        )
                        // The new row starts with integrity "pending" and attachments "none", and
                        // keeps createdAt from an existing row.
                        offlineDownloadDao.upsertDownload(
                            OfflineDownloadEntity(
                                sessionId,
                                envelope.animeId,
                                downloadId,
                                "mp4",
                                "source",
                                context.contentIdentity.value,
                                context.contentRevision.value,
                                envelope.expectedBytes,
                                if (accountScoped) "sage_account" else "public_installation",
                                envelope.ownerUserId,
                                envelope.installationBinding,
                                envelope.leaseId,
                                envelope.leaseIssuedAtEpochMillis,
                                envelope.leaseValidUntilEpochMillis,
                                envelope.leaseDecision,
                                "pending",
                                "none",
                                current?.download?.createdAt ?: now,
                                now,
                                null,
                                envelope.leaseIssuedAtEpochMillis,
                                authExpiresAt = expiresAt,
                            ),
                        )
                        offlineDownloadDao.insertCacheGroup(OfflineDownloadCacheGroupEntity(sessionId, key.group.groupHash, "media"))
                        // The group is now linked, so the finally block leaves its protection as
                        // it is, even if enqueueing fails below.
                        generationPrepared = true
                        try {
                            // The signed URL and its expiry are registered first. With no expiry,
                            // any old context is removed instead.
                            updateAuthorization(sessionId, authorization.url, expiresAt)
                            // When an expiry is known, the runtime gets the URL with its signature
                            // stripped, and the signed form stays with the coordinator through the
                            // registration above.
                            val streamUrl = if (expiresAt == null) {
                                authorization.url
                            } else {
                                SignedUrlUtils.stripSignature(authorization.url)
                            }
                            downloadEngine.enqueue(MediaDownloadRuntimePlan(sessionId, streamUrl, key.value, envelope.expectedBytes))
                            // Attachments sync in the background, and their outcome cannot change
                            // this result.
                            launchAttachmentSync(sessionId)
                            DownloadRequestResult.Accepted(MediaDownloadId(sessionId))
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            reportDownloadFailure(downloadId, MediaDownloadFailure.Unexpected, ProblemCode.UnexpectedException, message = error::class.java.simpleName, throwable = error)
                            // An enqueue failure leaves the rows in place, marked repair_required.
                            offlineDownloadDao.updateStatus(sessionId, "repair_required", System.currentTimeMillis())
                            DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
                        }
                    }
                } finally {
                    // Runs on every exit: acceptance, rejection or exception.
                    if (!generationPrepared) {
                        cacheGroups.setProtectionState(key.group.groupHash, MediaCacheProtectionState.Disposable)
                        cacheGroups.flush()
                    }
                }
            }
        }
    }

    /**
     * 下载发起。会话失败时用强制刷新的 ClientSession 再试一次——不做第二轮重放。
     */
    private suspend fun issueDownload(episodeId: Long): MediaDownloadResult {
        val session = clientSessionStatus(forceRefresh = false)
        // If toRateLimitDto yields a result for this session, that result is returned and the
        // server is not called.
        DownloadFailureMapper.toRateLimitDto(session)?.let { return it }
        // Without a ready session, the request is sent with no token.
        val token = if (session is ClientTrustState.Ready) session.session.token.token else null
        val first = issueDownloadOnce(episodeId, token)
        if (first !is MediaDownloadResult.Failure || first.reason !in DownloadFailureMapper.SESSION_FAILURES) {
            return first
        }
        val refreshed = clientSessionStatus(forceRefresh = true)
        DownloadFailureMapper.toRateLimitDto(refreshed)?.let { return it }
        // If the forced refresh gives no ready session, the first failure is returned.
        if (refreshed !is ClientTrustState.Ready) return first
        return issueDownloadOnce(episodeId, refreshed.session.token.token)
    }

    private suspend fun issueDownloadOnce(episodeId: Long, clientToken: String?): MediaDownloadResult =
        try {
            supabasePlayApi.issueMediaDownload(episodeId, clientToken)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            // I/O errors become RecoverableTransport, other exceptions Unexpected, and
            // cancellation propagates.
            MediaDownloadResult.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (cause: Exception) {
            MediaDownloadResult.Failure(AndroidPlaybackFailure.Unexpected)
        }

    // 附件同步在 scope 中后台进行，失败不影响下载。
    private fun launchAttachmentSync(downloadId: String) {
        scope.launch {
            try {
                cacheStore.sync(downloadId, false)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // 同步失败不阻断下载。
            }
        }
    }

    // 后台静默续期；已有任务在跑或距上次发起不足 10 分钟时跳过。
    fun launchTransparentRenewal(currentUserId: String?) {
        // The check and the launch share one synchronized block, so two callers cannot both start
        // a run.
        synchronized(lock) {
            if (renewalJob?.isActive == true) return
            val now = nanoClock()
            val last = lastRenewalNanos
            if (last != null && now - last < 600_000_000_000L) return
            // The time is stored before the run starts, so even a failed run blocks another launch
            // for the full interval.
            lastRenewalNanos = now
            renewalJob = scope.launch {
                try {
                    // Runs a full lease refresh and discards the resulting decision.
                    lookupDownload(currentUserId)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // 尽力而为；失败忽略。
                }
            }
        }
    }

    // Renews the leases now and condenses the outcome into the server's decision.
    internal suspend fun lookupDownload(currentUserId: String?): ServerDecision =
        when (refreshOfflineLeases(currentUserId)) {
            is OfflineLeaseResult.Summary, OfflineLeaseResult.UpToDate -> ServerDecision.Ok
            // Only a transport failure produces Offline, and it maps to an immediate retry with 0.
            OfflineLeaseResult.Offline -> ServerDecision.RetryAfter(0)
            OfflineLeaseResult.Unavailable -> ServerDecision.Unavailable
            // A renewal failure outside the listed reasons ends up as Forbidden.
            OfflineLeaseResult.Failed -> ServerDecision.Forbidden
        }

    private suspend fun refreshLeaseFromReissue(
        entity: OfflineDownloadEntity,
        envelope: AndroidMediaDownloadEnvelope,
    ) {
        // A reissue without a lease id, issue time or expiry leaves the stored lease unchanged.
        val leaseId = envelope.leaseId ?: return
        val issuedAt = envelope.leaseIssuedAtEpochMillis ?: return
        val validUntil = envelope.leaseValidUntilEpochMillis ?: return
        // The lease is copied only when the binding and owner match the stored row exactly.
        if (envelope.installationBinding != entity.installationBinding ||
            envelope.ownerUserId != entity.ownerUserId
        ) {
            return
        }
        // Without a server decision, "valid" is stored. The issue time also becomes the last
        // trusted time and the new clock anchor.
        offlineDownloadDao.updateLease(
            downloadId = entity.downloadId,
            leaseId = leaseId,
            leaseIssuedAt = issuedAt,
            leaseValidUntil = validUntil,
            ownerUserId = envelope.ownerUserId,
            lastServerDecision = envelope.leaseDecision ?: "valid",
            leaseLastTrustedAt = issuedAt,
            updatedAt = System.currentTimeMillis(),
        )
        recordTrustedClockEntry(entity.downloadId, issuedAt)
    }

    private fun updateAuthorization(downloadId: String, playbackUrl: String, expiresAt: Long?) {
        // 没有过期时间时清除该下载的授权上下文。
        if (expiresAt == null) {
            authorizationCoordinator.unregisterContext(cacheKeyFor(downloadId))
            return
        }
        // The context's id is cacheKeyFor(downloadId), and it holds one signed URL with its
        // expiry.
        authorizationCoordinator.register(
            DownloadAuthorizationContext(downloadId),
            listOf(SignedMediaUrl(playbackUrl, expiresAt)),
        )
    }

    // 批量续期：会话失败时强制刷新会话后重试一次，不做第二轮重放。
    private suspend fun renewLeases(downloads: List<OfflineLease>): PlaybackLookupResult {
        // Unlike issueDownload, the session is not checked for a rate limit before the request.
        val session = clientSessionStatus(forceRefresh = false)
        val token = if (session is ClientTrustState.Ready) session.session.token.token else null
        val first = renewLeasesOnce(downloads, token)
        if (first !is PlaybackLookupResult.Failure || first.reason !in DownloadFailureMapper.SESSION_FAILURES) {
            return first
        }
        val refreshed = clientSessionStatus(forceRefresh = true)
        if (refreshed !is ClientTrustState.Ready) return first
        return renewLeasesOnce(downloads, refreshed.session.token.token)
    }

    private suspend fun renewLeasesOnce(downloads: List<OfflineLease>, clientToken: String?): PlaybackLookupResult =
        try {
            supabasePlayApi.renewOfflineLeases(downloads, clientToken)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            // A transport error here becomes RecoverableTransport, which refreshOfflineLeases
            // reports as Offline.
            PlaybackLookupResult.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (_: Exception) {
            PlaybackLookupResult.Failure(AndroidPlaybackFailure.Unexpected)
        }

    internal fun reportProblem(
        operation: ProblemOperation,
        code: ProblemCode,
        throwable: Throwable? = null,
        severity: ProblemSeverity = ProblemSeverity.Error,
        recovery: ProblemRecovery = ProblemRecovery.Degraded,
        context: ProblemContext = ProblemContext.of(),
    ) {
        // Lease renewal and offline playback problems are filed under OfflinePlayback, and every
        // other operation under Download.
        problemReporter.report(
            problem = AppProblem(
                feature = when (operation) {
                    ProblemOperation.ResolveOfflinePlayback,
                    ProblemOperation.RenewOfflineLease,
                    -> ProblemFeature.OfflinePlayback
                    else -> ProblemFeature.Download
                },
                operation = operation,
                code = code,
                severity = severity,
                recovery = recovery,
                context = context,
            ),
            cause = throwable,
        )
    }

    internal fun reportResolveResult(
        code: ProblemCode,
        result: String,
        context: ProblemContext,
    ) {
        // Only an exact "complete" result is reported as a problem. Any other result is expected
        // and leaves only a breadcrumb.
        if (result == "complete") {
            reportProblem(
                operation = ProblemOperation.ResolveOfflinePlayback,
                code = code,
                context = context,
            )
        } else {
            problemReporter.addBreadcrumb(
                ProblemBreadcrumb(
                    feature = ProblemFeature.OfflinePlayback,
                    operation = ProblemOperation.ResolveOfflinePlayback,
                    state = "expected_incomplete",
                    context = context,
                ),
            )
        }
    }

    // Reissues the download on the server and returns its result; used to renew an expiring
    // acquisition URL.
    private suspend fun fetchRemoteLease(episodeId: Long): MediaDownloadResult = issueDownload(episodeId)

    /**
     * Registered with the authorization coordinator for each download. When its signed URL needs
     * renewing, it reissues the download on the server and returns the new URL.
     */
    private inner class DownloadAuthorizationContext(
        private val downloadId: String,
    ) : MediaAuthTokenProvider {
        /**
         * Keyed like the context registered for this download, while DAO lookups still use the
         * raw downloadId.
         */
        private val resolvedId: String = cacheKeyFor(downloadId)

        // Exposes the "download:" key, the same key unregisterContext removes.
        override val id: String get() = resolvedId

        override suspend fun fetchAuthToken(): ReauthResult {
            // A deleted row ends the renewal with SourceGone, before any rate limiting is applied.
            val existing = offlineDownloadDao.findDownload(downloadId)?.download ?: return ReauthResult.Failed(MediaAuthorizationFailure.SourceGone)
            // A non-null delay from the limiter means no renewal now, and that delay is returned
            // with RateLimited.
            downloadReauthorizationLimiter.tryAcquire()?.let { delay ->
                return ReauthResult.Failed(MediaAuthorizationFailure.RateLimited, delay)
            }
            // Reissues for reauthorization reach the server one at a time, across all downloads.
            val result = reauthorizationMutex.withLock {
                fetchRemoteLease(existing.episodeId)
            }
            // On failure, the reason is mapped by DownloadFailureMapper and any retry-after is
            // converted to Long.
            return when (result) {
                is MediaDownloadResult.Success -> {
                    val envelope = result.envelope
                    val context = (cacheValidator.resolve(DownloadFailureMapper.toCacheContext(envelope.cacheContext)) as? MediaCacheLookupResult.Valid)
                        ?.context
                    // The stored download must still match the remote episode and cached content revision.
                    if (envelope.episodeId != existing.episodeId ||
                        context == null ||
                        context.contentIdentity.value != existing.contentIdentity ||
                        context.contentRevision.value != existing.contentRevision
                    ) {
                        return ReauthResult.Failed(MediaAuthorizationFailure.RevisionChanged)
                    }
                    // The expiry comes from the envelope, else from the acquisition URL, and may
                    // be null.
                    val expiresAt = envelope.authExpiresAtEpochSeconds ?: SignedUrlUtils.parseExpiry(envelope.acquisitionUrl)
                    // The expiry update and the lease sync share downloadMutex, so other holders
                    // of that lock see both or neither.
                    downloadMutex.withLock {
                        offlineDownloadDao.updateAuthExpiresAt(downloadId, expiresAt)
                        refreshLeaseFromReissue(existing, envelope)
                    }
                    // The coordinator gets the new signed acquisition URL together with its
                    // expiry.
                    ReauthResult.ReauthRefreshed(
                        listOf(
                            SignedMediaUrl(
                                url = envelope.acquisitionUrl,
                                expiresAtEpochSeconds = expiresAt,
                            ),
                        ),
                    )
                }
                is MediaDownloadResult.Failure -> ReauthResult.Failed(
                    DownloadFailureMapper.toAuthorizationFailure(result.reason),
                    result.retryAfterSeconds?.toLong(),
                )
            }
        }
    }

}
