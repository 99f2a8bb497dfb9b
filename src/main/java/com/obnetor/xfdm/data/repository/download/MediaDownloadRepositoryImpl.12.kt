package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.auth.MediaAuthTokenProvider
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationFailure
import com.obnetor.xfdm.core.media.auth.ReauthResult
import com.obnetor.xfdm.core.media.auth.SignedMediaUrl
import com.obnetor.xfdm.core.media.auth.SignedUrlUtils
import com.obnetor.xfdm.core.media.cache.MediaCacheKeyResolver
import com.obnetor.xfdm.core.media.cache.MediaCacheLookupResult
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.data.supabase.play.PlaybackLookupResult
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import domain.MediaDownloadRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton, so the anchors map, locks and renewal state are shared by every caller.
 */
@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val offlineDownloadDao: OfflineDownloadDao,
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val downloadCoordinator: MediaDownloadCoordinator,
    private val problemReporter: ProblemReporter,
    private val cacheValidator: MediaCacheKeyResolver,
    private val downloadReauthorizationLimiter: DownloadReauthorizationLimiter,
) : MediaDownloadRepository {
    private val anchors = ConcurrentHashMap<String, TrustedClockAnchor>()

    private val stateLock = Any()

    private val downloadMutex = Mutex()

    private var cancelAction: () -> Unit = {}

    private var lastRenewalNanos: Long? = null

    private suspend fun renewLeasesOnce(downloads: List<OfflineDownloadEntity>, activeLeaseId: String): PlaybackLookupResult =
        try {
            supabasePlayApi.reportPlayHistory(downloads, activeLeaseId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            PlaybackLookupResult.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (_: Exception) {
            PlaybackLookupResult.Failure(AndroidPlaybackFailure.Unexpected)
        }

    private fun reportProblem(
        operation: ProblemOperation,
        code: ProblemCode,
        throwable: Throwable? = null,
        severity: ProblemSeverity? = null,
        recovery: ProblemRecovery? = null,
        context: ProblemContext,
    ) {
        problemReporter.report(
            problem = AppProblem(
                feature = when (operation) {
                    // Both offline-playback operations report under OfflinePlayback; every other
                    // operation counts as Download.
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
            throwable = throwable,
        )
    }

    private fun reportResolveResult(
        code: ProblemCode,
        result: String,
        context: ProblemContext,
    ) {
        // Only a "complete" result is reported as a problem; any other value is recorded as an
        // "expected_incomplete" breadcrumb.
        if (result == "complete") {
            reportProblem(
                operation = ProblemOperation.ResolveOfflinePlayback,
                code = code,
                context = context,
            )
        } else {
            problemReporter.submit(
                ProblemBreadcrumb(
                    feature = ProblemFeature.OfflinePlayback,
                    operation = ProblemOperation.ResolveOfflinePlayback,
                    code = "expected_incomplete",
                    context = context,
                ),
            )
        }
    }

    private data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    /**
     * Inner so it can reach the repository's DAO, limiter, validator and mutexes.
     */
    private inner class DownloadAuthorizationContext(
        private val downloadId: String,
    ) : MediaAuthTokenProvider {
        /**
         * Normalized once at construction; getId reports this form, while DAO lookups still use
         * the raw downloadId.
         */
        private val resolvedId: String = normalizeKey(downloadId)

        override fun getId(): String = resolvedId

        override suspend fun reauthorize(): ReauthResult {
            // A missing download row ends reauthorization here, before the rate limiter is
            // consulted.
            val existing = offlineDownloadDao.findDownload(downloadId)?.entity ?: return ReauthResult.ReauthFailed(MediaAuthorizationFailure.SourceGone)
            // A non-null value means the limiter refused; that delay is returned to the caller as
            // the retry hint.
            downloadReauthorizationLimiter.tryAcquire()?.let { delay ->
                return ReauthResult.ReauthFailed(MediaAuthorizationFailure.RateLimited, delay)
            }
            // Remote lease fetches are serialized, so concurrent reauthorizations never request
            // leases in parallel.
            val result = reauthorizationMutex.withLock {
                fetchRemoteLease(existing.episodeId)
            }
            return when (result) {
                is MediaDownloadResult.Success -> {
                    val envelope = result.envelope
                    // Any lookup result other than Valid leaves the context null, which is then
                    // treated as a revision change.
                    val context = (cacheValidator.resolve(DownloadFailureMapper.toCacheContext(envelope.cacheContext)) as? MediaCacheLookupResult.Valid)
                        ?.context
                    // The stored download must still match the remote episode and cached content revision.
                    if (envelope.episodeId != existing.episodeId ||
                        context == null ||
                        context.contentIdentity != existing.contentIdentity ||
                        context.contentRevision != existing.contentRevision
                    ) {
                        return ReauthResult.ReauthFailed(MediaAuthorizationFailure.RevisionChanged)
                    }
                    // An explicit expiry in the envelope wins; otherwise the expiry is read from
                    // the signed acquisition URL.
                    val expiresAt = envelope.authExpiresAtEpochSeconds ?: SignedUrlUtils.parseExpiry(envelope.acquisitionUrl)
                    // The expiry update and the entity sync share downloadMutex, so other holders
                    // of that lock see both or neither.
                    downloadMutex.withLock {
                        offlineDownloadDao.updateGroupId(downloadId, expiresAt)
                        awaitEntitySync(existing, envelope)
                    }
                    ReauthResult.ReauthRefreshed(
                        listOf(
                            SignedMediaUrl(
                                url = envelope.acquisitionUrl,
                                expiresAtEpochSeconds = expiresAt,
                            ),
                        ),
                    )
                }
                is MediaDownloadResult.Failure -> ReauthResult.ReauthFailed(
                    DownloadFailureMapper.toAuthorizationFailure(result.reason),
                    result.retryAfterSeconds?.toLong(),
                )
            }
        }
    }

}
