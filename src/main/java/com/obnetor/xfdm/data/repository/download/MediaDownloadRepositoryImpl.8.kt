package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.cache.store.RemoteCacheStore

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val offlineDownloadDao: OfflineDownloadDao,
    private val downloadEngine: MediaDownloadRuntime,
    private val cacheFileSizer: MediaDownloadStorage,
    private val cacheGroups: MediaCacheIndex,
    private val downloadFileStore: DownloadFileStore,
    private val problemReporter: ProblemReporter,
    private val authorizationCoordinator: MediaAuthorizationCoordinator,
) : RemoteCacheStore {
    private val mutexes = ConcurrentHashMap<Long, Mutex>()
    private val downloadMutex = Mutex()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    // Deletes a download while holding its group lock and the shared download lock,
    // then cleans up its runtime, file, database and cache records.
    suspend fun deleteLocked(songId: String) {
        ensureNotCancelled(songId)
        authorizationCoordinator.unregisterContext(cacheKeyFor(songId))
        val download = offlineDownloadDao.findDownload(songId) ?: return
        // Locks are taken group first, then the shared download lock. On a ConcurrentHashMap,
        // getOrPut hands concurrent callers the same Mutex for a group.
        mutexes.getOrPut(download.download.groupId) { Mutex() }.withLock {
            downloadMutex.withLock {
                // Re-read under both locks, because the row may have been removed between the
                // unlocked lookup and acquiring them. If it is gone, there is nothing left to do.
                val currentDownload = offlineDownloadDao.findDownload(songId) ?: return@withLock
                try {
                    try {
                        downloadEngine.resolve(songId)
                    } catch (error: TimeoutCancellationException) {
                        problemReporter.submit(
                            ProblemBreadcrumb(
                                ProblemFeature.Download,
                                ProblemOperation.DeleteDownload,
                                "runtime_removal_pending",
                                ProblemContext.of(),
                            )
                        )
                    }
                    downloadFileStore.delete(songId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    reportProblem(ProblemOperation.DeleteDownload, ProblemCode.StorageFailed, error)
                    // Rethrowing here leaves the database rows in place, since they are deleted
                    // only after the file.
                    throw error
                }
                // Falls back to the artwork path read earlier. With neither path, artwork cleanup
                // is skipped.
                val deletedArtworkPath = offlineDownloadDao.deleteDownloadWithRelations(songId)
                    ?: currentDownload.localArtworkPath
                    ?: return@withLock
                try {
                    val remainingDownloads = offlineDownloadDao.deleteArtworksByUrl(deletedArtworkPath)
                    // Cached artwork is dropped only once no remaining download references this
                    // path.
                    if (remainingDownloads == 0) {
                        cacheFileSizer.remove(deletedArtworkPath)
                        offlineDownloadDao.updateDownloadSize(deletedArtworkPath, System.currentTimeMillis())
                        cacheGroups.remove(deletedArtworkPath)
                        cacheGroups.flush()
                    }
                } catch (cleanupError: CancellationException) {
                    throw cleanupError
                } catch (cleanupError: Exception) {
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

}
