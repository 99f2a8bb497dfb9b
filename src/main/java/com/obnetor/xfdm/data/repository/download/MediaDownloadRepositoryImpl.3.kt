package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.cache.CacheGroupKey
import com.obnetor.xfdm.core.media.cache.MediaCacheProtectionState
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.data.repository.download.DownloadSyncRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val cacheStore: DownloadCacheStore,
    private val problemReporter: ProblemReporter,
) : DownloadSyncRepository {
    private var activeJob: Job? = null
    private val stateLock = Any()
    private var pendingAction: (() -> Unit)? = null
    private val downloadMutex = Mutex()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    // Brings stored downloads, runtime state and cache protection back in line.
    override suspend fun reconcile() {
        withContext(Dispatchers.IO) {
            // Holding the mutex for the whole pass keeps two reconcile runs from interleaving
            // their status and protection writes; it suspends rather than blocking the IO thread.
            downloadMutex.withLock {
                downloadRuntime.restoreDownloads()
                val stored = offlineDownloadDao.deleteAll()
                val runtimeStates = downloadRuntime.observeState().value.associateBy { it.id }
                val knownIds = stored.mapTo(HashSet()) { it.download.id }
                // Runtime entries with no stored row are resolved, so only stored downloads stay
                // tracked.
                runtimeStates.keys
                    .filterNot(knownIds::contains)
                    .forEach { downloadRuntime.resolve(it) }
                stored.forEach { item ->
                    val groupHash = item.groupHash
                        ?: run {
                            // Without a group hash there is no cache group to check or protect, so
                            // the item is reported, marked repair_required and skipped.
                            reportProblem(
                                ProblemOperation.ReconcileDownload,
                                ProblemCode.StateInconsistent,
                                context = ProblemContext.of(
                                    ProblemContextKey.CacheState to "group_missing",
                                ),
                            )
                            offlineDownloadDao.updateDanmakuSnapshot(
                                downloadId = item.download.id,
                                payloadPath = "repair_required",
                                fetchedAt = System.currentTimeMillis(),
                            )
                            return@forEach
                        }
                    groupIndex.updateSpan(CacheGroupKey(groupHash, ""), System.currentTimeMillis())
                    val runtime = runtimeStates[item.download.id]
                    val storedComplete = downloadStorage.currentSize(
                        groupHash = groupHash,
                        expectedBytes = item.download.expectedBytes,
                        allowRepair = downloadRuntime.isRunning(item.download.id),
                    )
                    // Protected only when the stored size checks out and the runtime is absent or
                    // Completed; anything else stays Downloading.
                    groupIndex.setProtectionState(
                        groupId = groupHash,
                        protectionState = if (storedComplete && (runtime == null || runtime.state == MediaDownloadRuntimeState.State.Completed)) {
                            MediaCacheProtectionState.Protected
                        } else {
                            MediaCacheProtectionState.Downloading
                        },
                    )
                    if (runtime == null) {
                        // With no runtime entry, the item counts as complete only if its storage
                        // checks out and no other download is active.
                        offlineDownloadDao.updateDanmakuSnapshot(
                            downloadId = item.download.id,
                            payloadPath = if (storedComplete && !downloadRuntime.hasActiveDownloads()) "complete" else "repair_required",
                            fetchedAt = System.currentTimeMillis(),
                        )
                        return@forEach
                    }
                    if (runtime.state == MediaDownloadRuntimeState.State.Completed) {
                        // A completed runtime entry is trusted only as far as the storage check
                        // agrees.
                        offlineDownloadDao.updateDanmakuSnapshot(
                            downloadId = item.download.id,
                            payloadPath = if (storedComplete) "complete" else "repair_required",
                            fetchedAt = System.currentTimeMillis(),
                        )
                        return@forEach
                    }
                    // A failure here is reported and marks just this item repair_required; the
                    // loop goes on with the rest.
                    try {
                        downloadRuntime.updateExpectedBytes(item.download.id, item.download.expectedBytes)
                        refreshAuthorization(item)
                    } catch (error: Exception) {
                        reportProblem(
                            ProblemOperation.ReconcileDownload,
                            ProblemCode.StateInconsistent,
                            error,
                        )
                        offlineDownloadDao.updateDanmakuSnapshot(
                            downloadId = item.download.id,
                            payloadPath = "repair_required",
                            fetchedAt = System.currentTimeMillis(),
                        )
                    }
                }
                // One timestamp is shared by every cleared group in this pass.
                val clearedAt = System.currentTimeMillis()
                offlineDownloadDao.clearCache().forEach { cleared ->
                    offlineDownloadDao.updateDownloadSize(cleared.groupHash, clearedAt)
                    groupIndex.setProtectionState(cleared.groupHash, MediaCacheProtectionState.Disposable)
                }
                // Protection changes are flushed before the tasks and purges that follow.
                groupIndex.flush()
                attachmentCoordinator.tasks()
                // This filter reads the status loaded at the start, not the snapshots written
                // above.
                stored.filter { it.download.status == "complete" }.forEach { item ->
                    purgeItem(item.download.id)
                }
                // The mutex stays held until the runtime is idle, so the next run sees settled
                // state.
                downloadRuntime.awaitIdle()
            }
        }
    }

    override suspend fun isGroupCached(groupHash: String) = cacheStore.sync(groupHash, true)
}
