package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.cache.computeCacheSize
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import app.cache.store.MediaDownloadItem
import app.cache.store.MediaDownloadStorageSummary
import app.cache.store.RemoteCacheStore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

@Singleton
class MediaDownloadRepositoryImpl(
    private val supabasePlayApi: PlayRemoteSource,
    private val statusSource: StatusSource,
    private val offlineDownloadDao: OfflineDownloadDao,
    private val downloadEngine: MediaDownloadRuntime,
    private val cacheStore: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
    private val scope: CoroutineScope,
) : RemoteCacheStore {
    lateinit var job: Job
    private val lock = Any()
    lateinit var callback: () -> Unit
    private val statesById = ConcurrentHashMap<String, Any>()
    private val inFlightJobs = ConcurrentHashMap<String, Job>()
    private val jobsByKey = ConcurrentHashMap<String, Job>()
    private val keyedMutexes = ConcurrentHashMap<String, Mutex>()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    override fun observeAll(): Flow<MediaDownloadStorageSummary> =
        combine(
            offlineDownloadDao.observeCacheGroups(),
            downloadEngine.observeState()
                .map { runtimeStates -> runtimeStates.toList() }
                .distinctUntilChanged(),
        ) { groups, runtimeStates ->
            val runtimeById = runtimeStates.associateBy { it.downloadId }
            MediaDownloadStorageSummary(
                totalBytes = storage.getTotalBytes(),
                freeBytes = storage.getAvailableBytes(),
                // Running downloads count their current bytes, finished ones their full size.
                usedBytes = groups.sumOf { group ->
                    val download = group.download
                    // A running download counts its live bytes, clamped to 0..totalBytes: with
                    // totalBytes 100, a reported 120 counts as 100 and -5 as 0. Without a runtime
                    // entry, only a "complete" download counts, at its full size.
                    runtimeById[download.id]
                        ?.bytesDownloading
                        ?.coerceIn(0L, download.totalBytes)
                        ?: when (download.status) {
                            "complete" -> download.totalBytes
                            else -> 0L
                        }
                },
                renewal = currentRenewalTime(),
                cache = computeCacheSize(storage.getTotalBytes()),
            )
        }
            .flowOn(Dispatchers.IO)

    override suspend fun awaitIdle() {
        // The cache is cleared on the IO dispatcher, and the caller suspends until it is done.
        withContext(Dispatchers.IO) {
            clearDisposableCache()
        }
    }

    override fun observeChanges(): Flow<List<MediaDownloadItem>> =
        combine(
            offlineDownloadDao.observeCacheGroups(),
            offlineDownloadDao.observeDownloads(),
            offlineDownloadDao.observeArtworks(),
            downloadEngine.observeState(),
        ) { groups, artworks, snapshots, runtimeStates ->
            val artworksByDownload = artworks.groupBy { it.downloadId }
            val runtimeById = runtimeStates.associateBy { it.downloadId }
            val snapshotById = snapshots
                .associateBy { it.downloadId }

            groups.map { group ->
                val download = group.download
                val runtime = runtimeById[download.id]
                val snapshot = snapshotById[download.id]
                // If there is no snapshot for the download, this is false rather than null.
                val danmakuDownloaded = snapshot?.status == "complete"
                group.toDownloadItem(
                    runtimeState = runtime,
                    artworks = artworksByDownload[download.id].orEmpty(),
                    danmakuDownloaded = danmakuDownloaded,
                )
            }
        }

    override suspend fun resolveOfflinePlayback(id: Long, cid: String): OfflinePlaybackResolution? {
        return withContext(Dispatchers.IO) {
            resolvePlaybackUrl(id, cid)
        }
    }

    // Cancels any running job for the key and forgets its tracked state.
    fun ensureNotCancelled(downloadId: String) {
        // The job is taken out of the map before it is cancelled, so a job registered under the
        // same id afterwards is left running. Dropping the mutex means the next caller for this id
        // gets a new one.
        jobsByKey.remove(downloadId)?.cancel()
        keyedMutexes.remove(downloadId)
        inFlightJobs.remove(downloadId)
    }
}
