package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.media.auth.SignedUrlUtils
import com.obnetor.xfdm.core.media.cache.CacheClearer
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.cache.MediaCacheKeyResolver
import com.obnetor.xfdm.core.media.cache.MediaCacheKind
import com.obnetor.xfdm.core.media.cache.MediaCacheLookupResult
import com.obnetor.xfdm.core.media.cache.MediaCacheProtectionState
import com.obnetor.xfdm.core.media.cache.MediaRendition
import com.obnetor.xfdm.core.media.cache.StableMediaCacheKeyFactory
import com.obnetor.xfdm.core.media.download.MediaDownloadRequest
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntime
import com.obnetor.xfdm.core.media.download.MediaDownloadStorage
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.data.local.download.MediaCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadWithGroup
import com.obnetor.xfdm.data.supabase.play.MediaDownloadResult
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.domain.model.download.MediaDownloadFailure
import app.cache.store.DownloadRequestResult
import app.cache.store.RemoteCacheStore
import domain.publicDownloadId
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.o0_2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class MediaDownloadRepositoryImpl private constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val cacheValidator: MediaCacheKeyResolver,
    private val offlineDownloadDao: OfflineDownloadDao,
    private val downloadEngine: MediaDownloadRuntime,
    private val cacheFileSizer: MediaDownloadStorage,
    private val authorizationResolver: DownloadEnqueuer,
    private val cacheGroups: MediaCacheIndex,
    private val cacheEntryPreparer: CacheClearer,
    private val cacheKeyFactory: StableMediaCacheKeyFactory,
    private val cacheStore: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
    private val scope: o0_2,
) : RemoteCacheStore {

    // Guards the writes that set up a download.
    private val setupMutex = Mutex()

    /**
     * Pairs a wall-clock reading with an elapsed-time reading taken at the same moment.
     */
    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    /**
     * Issues a download on the server, validates the returned envelope and authorization, reserves
     * space, writes the group, download and link rows, and enqueues the transfer. Every failure
     * path returns Rejected rather than throwing, except cancellation.
     */
    private suspend fun issueAndEnqueue(
        downloadId: Long,
        current: OfflineDownloadWithGroup?,
    ): DownloadRequestResult {
        // The runtime is checked before anything is requested from the server, so no download is
        // issued when the engine is down.
        if (!downloadEngine.isRunning()) {
            recordUnexpected(downloadId, MediaDownloadFailure.Storage, ProblemCode.StorageFailed, reason = "runtime_unavailable")
            return DownloadRequestResult.Rejected(MediaDownloadFailure.Storage)
        }
        // Waits for the engine to settle before a new download is issued.
        downloadEngine.awaitSettled()
        return when (val acquired = issueDownload(downloadId)) {
            is MediaDownloadResult.Failure -> {
                val failure = fromDownloadApi(acquired.reason)
                // Only failures that isRetryable accepts are reported. Other failures are returned
                // as rejections without a report.
                if (isRetryable(failure, acquired.reason)) {
                    recordUnexpected(
                        downloadId,
                        failure,
                        if (acquired.reason in SESSION_FAILURES) ProblemCode.SessionUnavailable else ProblemCode.RetryExhausted,
                        code = acquired.reason,
                        status = acquired.httpStatus,
                        remoteCode = acquired.remoteCode,
                        severity = if (failure == MediaDownloadFailure.UnknownSize) {
                            ProblemSeverity.Warning
                        } else {
                            ProblemSeverity.Error
                        },
                    )
                }
                // The server's retry hint is passed through to the caller.
                DownloadRequestResult.Rejected(failure, retryAfterSeconds = acquired.retryAfterSeconds)
            }
            is MediaDownloadResult.Success -> {
                val envelope = acquired.envelope
                // The envelope must describe the episode that was asked for.
                if (envelope.episodeId != downloadId) {
                    recordUnexpected(downloadId, MediaDownloadFailure.SourceUnavailable, ProblemCode.InvalidContract, reason = "episode_mismatch")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                val context = (cacheValidator.resolve(envelope.cacheContext.toCacheContext()) as? MediaCacheLookupResult.Valid)?.context
                    ?: return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                // Only the mp4 "source" rendition is accepted for offline download.
                if (context.kind != MediaCacheKind.Mp4 || envelope.renditionId != "source") {
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                // Scope rules: a non-account scope carries no owner, an account lease needs an
                // owner, and any lease needs an installation binding.
                val accountScoped = envelope.accessScope.startsWith("sage")
                if (
                    (!accountScoped && envelope.ownerUserId != null) ||
                    (accountScoped && envelope.leaseId != null && envelope.ownerUserId.isNullOrBlank()) ||
                    (envelope.leaseId != null && envelope.installationBinding.isNullOrBlank())
                ) {
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                }
                // When an existing row was set up for a different revision or owner, this is
                // rejected rather than overwritten. It is logged only as a breadcrumb.
                if (current != null && (
                        current.download.revisionId != context.revisionId ||
                            current.download.ownerUserId != context.ownerUserId
                        )
                ) {
                    problemReporter.submit(
                        ProblemBreadcrumb(
                            ProblemFeature.Download,
                            ProblemOperation.StartDownload,
                            "revision_changed",
                            ProblemContext.of(ProblemContextKey.ItemId to downloadId),
                        ),
                    )
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                }
                val key = cacheKeyFactory.create(context, downloadId, MediaRendition("source"), envelope.acquisitionUrl)
                    ?: return DownloadRequestResult.Rejected(MediaDownloadFailure.SourceUnavailable)
                // An existing row keeps its session id, so the upserts below overwrite it rather
                // than adding a second download.
                val sessionId = current?.download?.sessionId ?: envelope.serverAttemptId
                val authorization = try {
                    authorizationResolver.enqueue(
                        DownloadAuthorizationContext(
                            sessionId,
                            envelope.acquisitionUrl,
                            context.revisionId,
                            context.ownerUserId,
                            envelope.authExpiresAtEpochSeconds,
                        ),
                        false,
                    )
                } catch (error: CancellationException) {
                    // Rethrown so the catch-all below does not turn coroutine cancellation into an
                    // Unexpected rejection.
                    throw error
                } catch (error: IllegalArgumentException) {
                    recordUnexpected(downloadId, MediaDownloadFailure.RevisionChanged, ProblemCode.StateInconsistent, reason = "authorization_rejected")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                } catch (error: Exception) {
                    recordUnexpected(downloadId, MediaDownloadFailure.Unexpected, ProblemCode.UnexpectedException, reason = error::class.java.simpleName, throwable = error)
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
                }
                // The authorization must echo the same session, revision and owner it was
                // requested for. Any drift is treated as RevisionChanged.
                if (
                    authorization.sessionId != sessionId ||
                    authorization.revisionId != context.revisionId ||
                    authorization.ownerUserId != context.ownerUserId
                ) {
                    recordUnexpected(downloadId, MediaDownloadFailure.RevisionChanged, ProblemCode.StateInconsistent, reason = "authorization_mismatch")
                    return DownloadRequestResult.Rejected(MediaDownloadFailure.RevisionChanged)
                }
                // Falls back to the expiry encoded in the signed URL. The result can still be
                // null.
                val expiresAt = authorization.expiresAt ?: SignedUrlUtils.parseExpiry(authorization.acquisitionUrl)
                val now = System.currentTimeMillis()
                // The group is marked Downloading and flushed before clearCache and the space
                // reservation run, so the state is persisted before the cache is cleared.
                cacheGroups.updateSpan(key.group, now)
                cacheGroups.setProtectionState(key.group.id, MediaCacheProtectionState.Downloading)
                cacheGroups.flush()
                // Keep the group protected until the download row is linked to it.
                var generationPrepared = current?.groupKey == key.group.id
                try {
                    cacheEntryPreparer.clearCache()
                    // The reservation is tied to this group. A refusal returns the extra bytes
                    // needed, the bytes reserved and whether the reserve blocked it.
                    val reservation = reserveForEnvelope(envelope.sizeBytes, key.group.id)
                    if (!reservation.allowed) {
                        return DownloadRequestResult.Rejected(
                            MediaDownloadFailure.InsufficientSpace,
                            reservation.requiredAdditionalBytes,
                            reservation.reservedBytes,
                            reservation.blockedByReserve,
                        )
                    }
                    // The group, download and link writes run under one lock, so concurrent setups
                    // cannot interleave their rows.
                    return setupMutex.withLock {
                        offlineDownloadDao.upsertMediaCacheGroup(
                            MediaCacheGroupEntity(
                                key.group.id,
                                context.namespace,
                                "mp4",
                                envelope.mediaId,
                                downloadId,
                                context.revisionId,
                                context.ownerUserId,
                                "source",
                                context.contentHash,
                                context.contentType,
                                context.policyVersion,
                                "protected",
                                now,
                                envelope.sizeBytes,
                                cacheFileSizer.cachedBytes(key.group.id),
                                now,
                                now,
                            ),
                        )
                        offlineDownloadDao.upsertDownload(
                            OfflineDownloadEntity(
                                sessionId,
                                envelope.mediaId,
                                downloadId,
                                "mp4",
                                "source",
                                context.revisionId,
                                context.ownerUserId,
                                envelope.sizeBytes,
                                if (accountScoped) "sage_account" else "public_installation",
                                envelope.ownerUserId,
                                envelope.installationBinding,
                                envelope.leaseId,
                                envelope.leaseExpiresAt,
                                envelope.leaseRenewAfter,
                                envelope.leaseToken,
                                "pending",
                                "none",
                                current?.download?.createdAt ?: now,
                                now,
                                null,
                                envelope.leaseExpiresAt,
                                authorizationExpiresAt = expiresAt,
                            ),
                        )
                        offlineDownloadDao.insertCacheGroup(OfflineDownloadCacheGroupEntity(sessionId, key.group.id, "media"))
                        // Set only after the link row is inserted. From here on the finally block
                        // leaves the group protected.
                        generationPrepared = true
                        try {
                            persistAuthorization(sessionId, authorization.acquisitionUrl, expiresAt)
                            // The URL is normalized only when an expiry is known. Otherwise it is
                            // passed through unchanged.
                            val streamUrl = if (expiresAt == null) {
                                authorization.acquisitionUrl
                            } else {
                                SignedUrlUtils.normalize(authorization.acquisitionUrl)
                            }
                            downloadEngine.enqueue(MediaDownloadRequest(sessionId, streamUrl, key.value, envelope.sizeBytes))
                            onEnqueued(sessionId)
                            DownloadRequestResult.Accepted(publicDownloadId(sessionId))
                        } catch (error: CancellationException) {
                            // Cancellation propagates here too, instead of being recorded as a
                            // failure.
                            throw error
                        } catch (error: Exception) {
                            recordUnexpected(downloadId, MediaDownloadFailure.Unexpected, ProblemCode.UnexpectedException, reason = error::class.java.simpleName, throwable = error)
                            // The rows are already written and linked, so the group stays
                            // protected. The row is marked repair_required instead of being
                            // removed.
                            offlineDownloadDao.updateStatus(sessionId, "repair_required", System.currentTimeMillis())
                            DownloadRequestResult.Rejected(MediaDownloadFailure.Unexpected)
                        }
                    }
                } finally {
                    // Runs on every exit, including the early InsufficientSpace return and any
                    // exception. Unless the download row has been linked to this group, the
                    // Downloading protection set above is released back to Disposable.
                    if (!generationPrepared) {
                        cacheGroups.setProtectionState(key.group.id, MediaCacheProtectionState.Disposable)
                        cacheGroups.flush()
                    }
                }
            }
        }
    }

}
