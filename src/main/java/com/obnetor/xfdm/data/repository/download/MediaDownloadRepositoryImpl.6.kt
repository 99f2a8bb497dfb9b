package com.obnetor.xfdm.data.repository.download

import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.cache.store.DownloadRequestResult
import app.cache.store.RemoteCacheStore

@Singleton
class MediaDownloadRepositoryImpl internal constructor(
    private val cacheGroups: MediaCacheIndex,
    private val downloadEngine: MediaDownloadRuntime,
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val scope: CoroutineScope,
    private val problemReporter: ProblemReporter,
    private val cacheFileSizer: MediaDownloadStorage,
    private val cacheStore: DownloadSyncRepository,
) : RemoteCacheStore {
    private data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    private val downloadMutex = Mutex()

    private val lock = Any()

    private var callback: (() -> Unit)? = null

    private val operationsByKey = ConcurrentHashMap<Long, Mutex>()

    private val stateMutex = Mutex()

    /**
     * The first lookup only supplies the row id used to pick the per-row mutex. The row is read
     * again once that lock is held.
     */
    override suspend fun resume(id: String): DownloadRequestResult = withContext(Dispatchers.IO) {
        val before = offlineDownloadDao.findDownload(id)
            ?: return@withContext DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
        // Concurrent resumes of the same row run one at a time. Different rows do not block each
        // other.
        operationsByKey.getOrPut(before.download.rowId) { Mutex() }.withLock {
            // The row may have been deleted while this call waited for the lock, so it is read
            // again here.
            val entity = offlineDownloadDao.findDownload(id)
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
            val state = downloadEngine.state.value.firstOrNull { it.id == id }
            // A download the engine reports as Failed returns here, before the cache clear and the
            // space check below.
            if (state?.state == MediaDownloadRuntimeState.State.Failed) {
                return@withLock awaitEntityUpdate(entity.download.rowId, entity)
            }
            val groupHash = entity.requireGroupHash
                ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
            cacheMaintenance.clearCache()
            downloadEngine.awaitSettled()
            val result = buildRenewalRequest(entity.download.sizeBytes, groupHash)
            // The rejection carries the size figures from the check so the caller can show how
            // much space is needed.
            if (!result.allowed) {
                return@withLock DownloadRequestResult.Rejected(
                    reason = MediaDownloadFailure.InsufficientSpace,
                    requiredAdditionalBytes = result.requiredAdditionalBytes,
                    reservedBytes = result.reservedBytes,
                    blockedByStorageReserve = result.blockedByStorageReserve,
                )
            }
            // Existence is checked once more under the shared download mutex, right before the
            // engine entry is removed.
            downloadMutex.withLock {
                offlineDownloadDao.findDownload(id)
                    ?: return@withLock DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                downloadEngine.remove(id)
            }
            DownloadRequestResult.Accepted(id)
        }
    }

    override suspend fun expireDownload(rowId: Long) = cacheStore.pauseTask(rowId)

    private suspend fun clientSessionStatus(forceRefresh: Boolean): ClientTrustState =
        try {
            networkClient.fetchStatus(forceRefresh)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ClientTrustState.Unavailable()
        }

    /**
     * Builds problem context from independently sourced state. The data state classes describe
     * whether the cache key, cached content and cache group each exist.
     */
    private fun buildProblemContext(
        downloadId: String,
        groupHash: String,
        cacheKey: String?,
        sizeBytes: Long,
        cacheState: String,
        state: Any?,
    ): ProblemContext {
        val contentLength = downloadEngine.getSizeBytes(downloadId)
        val coveredBytes = cacheFileSizer.findEntryLength(cacheKey, sizeBytes)
        // Branch order matters. A null covered length must be caught before comparing it with 0. A
        // key with zero covered bytes counts as group_empty only when the whole group also
        // measures 0.
        val dataState = when {
            cacheKey == null -> "index_key_missing"
            coveredBytes == null -> "cache_unavailable"
            coveredBytes > 0 -> "key_partial"
            cacheFileSizer.getEntryBytes(groupHash) == 0L -> "group_empty"
            else -> "key_empty"
        }
        val cachedGroup = cacheGroups.cachedKeys.firstOrNull { it.groupHash == groupHash }
        val groupState = cachedGroup?.protectionState ?: "unindexed"
        // This is null, not false, when the engine reports no content length.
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
}
