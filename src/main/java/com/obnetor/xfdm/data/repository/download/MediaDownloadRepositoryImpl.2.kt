package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.download.OfflineDownloadArtworkProjection
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import com.obnetor.xfdm.domain.model.download.MediaDownloadIntegrity
import com.obnetor.xfdm.domain.model.download.OfflineArtworkKind
import app.cache.store.MediaDownloadAttachments
import app.cache.store.MediaDownloadId
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadPlan
import app.cache.store.MediaDownloadState
import app.cache.store.OfflineArtworkRef
import app.cache.store.RemoteCacheStore
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex

/**
 * This combines stored download rows with live engine state into MediaDownloadItem values. As a
 * singleton, it shares its concurrent maps across all callers.
 */
@Singleton
internal class MediaDownloadRepositoryImpl(
    private val supabasePlayApi: PlayRemoteSource,

    private val networkClient: StatusSource,

    private val offlineDownloadDao: OfflineDownloadDao,

    private val downloadEngine: MediaDownloadRuntime,

    private val cacheStore: DownloadSyncRepository,

    private val problemReporter: ProblemReporter,

    private val authorizationCoordinator: MediaAuthorizationCoordinator
) : RemoteCacheStore {

    // Wall-clock time paired with the elapsed-realtime reading it was taken at.
    private data class TrustedClockAnchor(val wallEpochMillis: Long, val elapsedMillis: Long)

    private val mutex = Mutex()

    private val lock = Any()

    private var callback: (() -> Unit)? = null

    /**
     * This holds one clock anchor per key, updated atomically through compute.
     */
    private val anchors = ConcurrentHashMap<String, TrustedClockAnchor>()

    /**
     * This maps a download id to the bytes downloaded when its authorization repair was first
     * scheduled.
     */
    private val inFlightJobs = ConcurrentHashMap<String, Long>()

    private val repairJobs = ConcurrentHashMap<String, Any>()

    // Estimates the current wall-clock time from the anchor kept for [key].
    private fun computeElapsedMillis(key: String, previousWall: Long?, previousElapsed: Long?, wallEpochMillis: Long): Long {
        // This is a monotonic reading in milliseconds, so wall-clock changes do not move it.
        val now = System.nanoTime() / 1_000_000L
        // ConcurrentHashMap.compute runs atomically per key, so concurrent callers for one key
        // share a single anchor. A null from the remapping function would remove the entry and
        // make the !! throw.
        val anchor = anchors.compute(key) { k, current -> resolveTrustedAnchor(wallEpochMillis, previousWall, previousElapsed, now, k, current) }!!
        // Elapsed time is clamped at zero so the estimate never drops below the anchor's wall
        // time. For example, anchor wall 1_000_000 with elapsed 500 read at now 800 gives
        // 1_000_300.
        return anchor.wallEpochMillis + maxOf(now - anchor.elapsedMillis, 0L)
    }


    private fun buildSnapshot(
        row: OfflineDownloadWithGroup,
        state: MediaDownloadRuntimeState?,
        artworks: List<OfflineDownloadArtworkProjection>,
        danmakuAvailable: Boolean
    ): MediaDownloadItem {
        val entity = row.download


        // Any unrecognised or missing integrity value is treated as Pending.
        val manifestIntegrity = when (entity.integrityState) {
            "complete" -> MediaDownloadIntegrity.Complete
            "incomplete" -> MediaDownloadIntegrity.Incomplete
            "repair_required" -> MediaDownloadIntegrity.RepairRequired
            else -> MediaDownloadIntegrity.Pending
        }

        val downloadState = when {
            // Without runtime state, only a Complete manifest counts as transferred. Pending,
            // Incomplete and RepairRequired all show as needing repair.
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
                    // The total comes from the stored row, while progress and speed come from the
                    // runtime.
                    MediaDownloadState.Downloading(state.bytesDownloaded, entity.expectedBytes, state.networkBytesPerSecond)
                }
                MediaDownloadRuntimeState.State.Completed -> {
                    // A finished transfer still needs a Complete manifest before it counts as
                    // done.
                    if (manifestIntegrity == MediaDownloadIntegrity.Complete) {
                        MediaDownloadState.TransferCompleteAwaitingAuthorization
                    } else {
                        MediaDownloadState.RepairRequired
                    }
                }
                MediaDownloadRuntimeState.State.Failed -> {
                    // The runtime failure takes precedence over the persisted one. If neither
                    // resolves, the failure maps to Unexpected.
                    val failure = state.failure
                        ?: entity.lastFailure?.let { DownloadFailureMapper.findRuntimeFailure(it) }
                    val mapped = when (failure) {
                        MediaDownloadRuntimeState.Failure.AuthorizationExpired -> MediaDownloadFailure.AuthorizationExpired
                        MediaDownloadRuntimeState.Failure.RateLimited -> MediaDownloadFailure.RateLimited
                        MediaDownloadRuntimeState.Failure.Storage -> MediaDownloadFailure.Storage
                        MediaDownloadRuntimeState.Failure.SourceUnavailable -> MediaDownloadFailure.SourceUnavailable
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
                identity = MediaDownloadId(entity.downloadId),
                animeId = entity.animeId,
                episodeId = entity.episodeId,
                contentIdentity = entity.contentIdentity,
                contentRevision = entity.contentRevision,
                renditionId = entity.renditionId,
                expectedBytes = entity.expectedBytes,
                accessScope = if (entity.accessScope == "sage_account") {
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
                artworks = artworks.mapNotNull { artwork ->
                    val kind = when (artwork.kind) {
                        "poster" -> OfflineArtworkKind.Poster
                        "logo" -> OfflineArtworkKind.Logo
                        "cover" -> OfflineArtworkKind.Cover
                        "backdrop" -> OfflineArtworkKind.Backdrop
                        else -> null
                    }
                    // Artwork with an unrecognised kind is dropped, not failed.
                    kind?.let { OfflineArtworkRef(artwork.localPath, it) }
                },
                danmakuAvailable = danmakuAvailable
            )
        )
    }


    /**
     * Records one runtime state for its download and reacts to authorization-expired and rate-limited
     * failures. Cancellation is rethrown; any other failure is reported instead of propagating.
     */
    private suspend fun trackTransferFailure(state: MediaDownloadRuntimeState) {
        try {
            when (state.state) {
                MediaDownloadRuntimeState.State.Downloading -> {
                    offlineDownloadDao.findMediaGroup(
                        downloadId = state.id,
                        downloadType = null
                    )
                }

                MediaDownloadRuntimeState.State.Completed -> {
                    offlineDownloadDao.findMediaGroup(
                        downloadId = state.id,
                        downloadType = null
                    )
                    // Once a transfer completes, its authorization context is released.
                    authorizationCoordinator.unregisterContext(cacheKeyFor(state.id))
                }

                MediaDownloadRuntimeState.State.Failed -> {
                    // The lookup with the failure name runs only when the runtime carries a
                    // failure. Otherwise the stored lastFailure string is mapped instead.
                    val failure = state.failure?.also {
                        offlineDownloadDao.findMediaGroup(
                            downloadId = state.id,
                            downloadType = it.name
                        )
                    }
                        ?: offlineDownloadDao.findDownload(state.id)
                            ?.download
                            ?.lastFailure
                            ?.let { DownloadFailureMapper.findRuntimeFailure(it) }
                    when (failure) {
                        MediaDownloadRuntimeState.Failure.AuthorizationExpired -> {
                            // Progress comes from the engine's current snapshot and is 0 when the
                            // download is not listed there.
                            val progress = downloadEngine.observeState().value.firstOrNull { it.id == state.id }?.bytesDownloaded ?: 0L
                            // putIfAbsent lets only the first authorization-expired failure per id
                            // schedule a repair. Repeats are ignored while an entry exists, and
                            // the first progress value is kept.
                            if (inFlightJobs.putIfAbsent(state.id, progress) == null) {
                                scheduleRepairJob(state.id, 0L)
                            }
                        }

                        MediaDownloadRuntimeState.Failure.RateLimited -> {
                            scheduleRepairBackoffDelay(state.id, state.retryAfterSeconds)
                        }

                        else -> Unit
                    }
                }

                else -> Unit
            }
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation uses this same exception type, so cancellation
            // propagates instead of being reported.
            throw e
        } catch (e: Exception) {
            reportProblem(ProblemOperation.ReconcileDownload, ProblemCode.StateInconsistent, e)
        }
    }

    override fun start() {
        downloadEngine.start()
    }
}
