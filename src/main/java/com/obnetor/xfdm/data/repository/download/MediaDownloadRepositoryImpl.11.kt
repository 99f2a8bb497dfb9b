package com.obnetor.xfdm.data.repository.download

import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.SignedMediaUrl
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.supabase.play.AndroidMediaDownloadEnvelope
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.data.supabase.play.PlaybackLookupResult
import app.cache.store.RemoteCacheStore
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val statusSource: StatusSource,
    private val offlineDownloadDao: OfflineDownloadDao,
    private val cacheStore: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
    private val authorizationCoordinator: MediaAuthorizationCoordinator,
    private val scope: CoroutineScope,
) : RemoteCacheStore {

    private val mutex = Mutex()
    private val lock = Any()
    private var renewalJob: Job? = null
    private var lastRenewalNanos: Long? = null

    // 单调时钟(纳秒)，用于续期冷却判断。
    private var nanoClock: () -> Long = { System.nanoTime() }
    private val trustedClockAnchors = ConcurrentHashMap<String, TrustedClockAnchor>()

    /**
     * 下载发起。会话失败时用强制刷新的 ClientSession 再试一次——不做第二轮重放。
     */
    private suspend fun issueDownload(episodeId: Long): MediaDownloadResult {
        val session = clientSessionStatus(forceRefresh = false)
        // A rate-limit state short-circuits before any network call is made.
        session.toRateLimitDto()?.let { return it }
        val token = if (session is ClientTrustState.Ready) session.session?.token else null
        val first = issueDownloadOnce(episodeId, token)
        // Only session failures earn a retry. Success and every other failure return unchanged.
        if (first !is MediaDownloadResult.Failure || first.reason !in DownloadFailureMapper.sessionFailures) {
            return first
        }
        val refreshed = clientSessionStatus(forceRefresh = true)
        refreshed.toRateLimitDto()?.let { return it }
        // If the refresh doesn't yield Ready, the caller gets the original failure rather than the
        // refresh state.
        if (refreshed !is ClientTrustState.Ready) return first
        return issueDownloadOnce(episodeId, refreshed.session.token)
    }

    private suspend fun issueDownloadOnce(episodeId: Long, clientToken: String?): MediaDownloadResult =
        try {
            supabasePlayApi.fetchPlayUrl(episodeId, clientToken)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            MediaDownloadResult.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (cause: Exception) {
            MediaDownloadResult.Failure(AndroidPlaybackFailure.Unexpected)
        }

    // 附件同步在 scope 中后台进行，失败不影响下载。
    private fun launchAttachmentSync(downloadId: String) {
        scope.launch {
            // Sync errors are swallowed so that attachment sync can never fail the download.
            // Cancellation still propagates.
            try {
                cacheStore.sync(downloadId)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // 同步失败不阻断下载。
            }
        }
    }

    // 后台静默续期；已有任务在跑或距上次发起不足 10 分钟时跳过。
    fun launchTransparentRenewal(currentUserId: String) {
        // The check and the launch share one lock, so two concurrent callers can't both start a
        // renewal job.
        synchronized(lock) {
            if (renewalJob?.isActive == true) return
            val now = nanoClock()
            val last = lastRenewalNanos
            // 600_000_000_000 ns is 10 minutes. Differencing nanoTime values stays correct across
            // wraparound. The timestamp is taken before the job runs, so a failed renewal still
            // blocks the next attempt for the full 10 minutes.
            if (last != null && now - last < 600_000_000_000L) return
            lastRenewalNanos = now
            renewalJob = scope.launch {
                try {
                    lookupDownload(currentUserId)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // 尽力而为；失败忽略。
                }
            }
        }
    }

    private suspend fun refreshLeaseFromReissue(
        entity: OfflineDownloadEntity,
        envelope: AndroidMediaDownloadEnvelope,
    ) {
        // If any lease field is missing, the whole update is skipped, so a partial lease is never
        // written.
        val leaseId = envelope.leaseId ?: return
        val issuedAt = envelope.leaseIssuedAtEpochMillis ?: return
        val validUntil = envelope.leaseValidUntilEpochMillis ?: return
        // A reissued lease is applied only when the binding and the owner both match the stored
        // record. Otherwise the record stays as it was.
        if (envelope.installationBinding != entity.installationBinding ||
            envelope.ownerUserId != entity.ownerUserId
        ) {
            return
        }
        offlineDownloadDao.insertDownloadRecord(
            downloadId = entity.downloadId,
            leaseId = leaseId,
            leaseIssuedAtEpochMillis = issuedAt,
            leaseValidUntilEpochMillis = validUntil,
            provenance = envelope.ownerUserId,
            leasePolicy = envelope.leaseDecision ?: "valid",
            downloadedAtEpochMillis = issuedAt,
            updatedAtEpochMillis = System.currentTimeMillis(),
        )
        // The clock anchor is recorded only after the lease row has been written.
        recordTrustedClockEntry(entity.downloadId, issuedAt)
    }

    private fun updateAuthorization(downloadId: String, playbackUrl: String, expiresAt: Long?) {
        // 没有过期时间时清除该下载的授权上下文。
        if (expiresAt == null) {
            authorizationCoordinator.unregisterContext(cacheKeyFor(downloadId))
            return
        }
        authorizationCoordinator.register(
            DownloadAuthorizationContext(downloadId),
            listOf(SignedMediaUrl(playbackUrl, expiresAt)),
        )
    }

    // 批量续期：会话失败时强制刷新会话后重试一次，不做第二轮重放。
    private suspend fun renewLeases(downloads: List<OfflineDownloadEntity>): PlaybackLookupResult {
        val session = clientSessionStatus(forceRefresh = false)
        val token = if (session is ClientTrustState.Ready) session.session?.token else null
        val first = renewLeases(downloads, token)
        if (first !is PlaybackLookupResult.Failure || first.reason !in DownloadFailureMapper.sessionFailures) {
            return first
        }
        val refreshed = clientSessionStatus(forceRefresh = true)
        if (refreshed !is ClientTrustState.Ready) return first
        return renewLeases(downloads, refreshed.session.token)
    }

    // 可信钟锚点：(墙钟, 单调钟) 点对。
    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )
}
