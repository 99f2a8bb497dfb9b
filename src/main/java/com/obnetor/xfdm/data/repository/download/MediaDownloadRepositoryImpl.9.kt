package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.NetworkClient
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import domain.DownloadPolicy
import app.cache.store.MediaDownloadId
import app.cache.store.RemoteCacheStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val offlineDownloadDao: OfflineDownloadDao,
    private val localCacheSource: MediaDownloadLocalCacheSource,
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: NetworkClient,
    private val downloadRuntime: MediaDownloadRuntime,
    private val cacheFileSizer: MediaDownloadStorage,
    private val cacheGroups: MediaCacheIndex,
    private val problemReporter: ProblemReporter,
    private val downloadPolicy: DownloadPolicy,
) : RemoteCacheStore {
    private val lock = Any()

    private var callback: (() -> Unit)? = null

    private val mutex = Mutex()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    override suspend fun pause(id: String) {
        withContext(Dispatchers.IO) {
            // With no stored row for this id there is nothing to pause, so it returns quietly.
            val entry = offlineDownloadDao.findDownload(id) ?: return@withContext
            // Serialize per media item first, then across all downloads.
            operationsByKey.getOrPut(entry.download.mediaId) { Mutex() }.withLock {
                downloadMutex.withLock {
                    // Re-read the row under both locks, since it may have been deleted while
                    // waiting, and cancel only if it still exists.
                    if (offlineDownloadDao.findDownload(id) != null) {
                        downloadRuntime.cancel(id)
                    }
                }
            }
        }
    }

    fun calculateCachedBytes(): Long =
        cacheGroups
            .getCachedKeys()
            .asSequence()
            .filter { isDisposableEntry(it) }
            .sumOf { entry -> cacheFileSizer.getEntryBytes(entry.groupHash).coerceAtLeast(0L) }

    override suspend fun start(id: Long) =
        withContext(Dispatchers.IO) {
            startDownload(id)
        }

    override suspend fun delete(id: String) {
        withContext(Dispatchers.IO) {
            storageMutex.withLock { awaitItemReady(id) }
        }
    }

    /**
     * For example, id "42" gives "download:42".
     */
    fun cacheKeyFor(id: String): String = "download:$id"

    override suspend fun deleteAll() {
        withContext(Dispatchers.IO) {
            storageMutex.withLock {
                // Rows are removed first, then each removed id is awaited, all under storageMutex
                // so no other storage step interleaves.
                offlineDownloadDao.deleteAll().map { MediaDownloadId(it.download.id) }.forEach { awaitItemReady(it.value) }
            }
        }
    }
}
