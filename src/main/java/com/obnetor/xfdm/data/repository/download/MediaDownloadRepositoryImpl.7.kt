package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.cache.store.DownloadRequestResult
import app.cache.store.RemoteCacheStore

/**
 * A single instance means every caller shares the same per-group locks.
 */
@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val offlineDownloadDao: OfflineDownloadDao,
    private val networkClient: StatusSource,
    private val cacheStore: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
) : RemoteCacheStore {
    private val lock = Any()
    private var pendingCallback: (() -> Unit)? = null
    private val repositoryMutex = Mutex()
    private val operationsByKey = ConcurrentHashMap<Long, Mutex>()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    /**
     * An id with no stored download is rejected as SourceUnavailable before any lock is taken.
     */
    override suspend fun repair(id: String): DownloadRequestResult = withContext(Dispatchers.IO) {
        val download = offlineDownloadDao.findDownload(id)
            ?: return@withContext DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
        // Repairs in the same group run one at a time. On a ConcurrentHashMap, getOrPut goes
        // through putIfAbsent, so callers racing here end up sharing one Mutex.
        val mutex = operationsByKey.getOrPut(download.download.groupId) { Mutex() }
        mutex.withLock {
            // Re-read under the group lock so changes made while waiting are seen.
            val current = offlineDownloadDao.findDownload(id)
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
            repairLocked(current.download.groupId, current)
        }
    }

}
