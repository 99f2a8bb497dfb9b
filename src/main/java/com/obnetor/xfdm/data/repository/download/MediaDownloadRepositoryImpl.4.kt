package com.obnetor.xfdm.data.repository.download

import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.data.supabase.play.AndroidOfflineLeaseRenewalItemResult
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.OfflineLease
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.data.supabase.play.PlaybackLookupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import store.RefreshOutcome
import app.cache.store.RemoteCacheStore
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaDownloadRepositoryImpl @Inject constructor(
    private val supabasePlayApi: PlayRemoteSource,
    private val networkClient: StatusSource,
    private val cacheStore: DownloadSyncRepository,
    private val problemReporter: ProblemReporter,
    private val scope: CoroutineScope,
) : RemoteCacheStore {
    private val mutex = Mutex()
    private val stateLock = Any()
    private var changeListener: (() -> Unit)? = null
    private val anchors = ConcurrentHashMap<String, TrustedClockAnchor>()
    private val mutex3 = Mutex()

    data class TrustedClockAnchor(
        val wallEpochMillis: Long,
        val elapsedMillis: Long,
    )

    /**
     * Renews the leases of the stored offline downloads in chunks and applies
     * the server's decision for each download.
     */
    override suspend fun refreshOfflineLeases(currentUserId: String?): RefreshOutcome = withContext(Dispatchers.IO) {
            // Serialises whole refresh passes, so two callers never renew the same leases at once.
            getRepairMutex().withLock {
                val items = getOfflineDownloadDao()
                    .deleteAll()
                    .filter {
                        // Items without a lease id or installation binding, or already marked
                        // must_revoke, are never sent. The requireNotNull calls below rely on this
                        // filter.
                        it.download.leaseId != null &&
                            !it.download.leaseId.isNullOrBlank() &&
                            it.download.installationBinding != null &&
                            !it.download.installationBinding.isNullOrBlank() &&
                            it.download.lastServerDecision != "must_revoke"
                    }
                if (items.isEmpty()) {
                    // With nothing eligible to renew, this returns Ok rather than an all-zero
                    // summary.
                    return@withLock RefreshOutcome.Ok
                }
                var renewed = 0
                var updateAvailable = 0
                var unchanged = 0
                var mustRevoke = 0
                // Requests go out in chunks of at most 50, so 120 items become calls of 50, 50 and
                // 20.
                items.chunked(50).forEach { chunk ->
                    val chunkByDownload = chunk.associateBy { item -> item.download.downloadId }
                    val result = awaitEntityList(
                        chunk.map {
                            OfflineLease(
                                downloadId = it.download.downloadId,
                                leaseId = requireNotNull(it.download.leaseId),
                                installationBinding = requireNotNull(it.download.installationBinding),
                            )
                        },
                    )
                    when (result) {
                        is PlaybackLookupResult.Failure -> {
                            // A failed chunk ends the refresh at once, so later chunks are never
                            // sent. Chunks already handled keep their writes.
                            return@withLock when (result.reason) {
                                AndroidPlaybackFailure.RecoverableTransport -> RefreshOutcome.Retry
                                AndroidPlaybackFailure.ClientSessionRequired,
                                AndroidPlaybackFailure.ClientSessionExpired,
                                AndroidPlaybackFailure.ServiceUnavailable,
                                AndroidPlaybackFailure.RateLimited,
                                -> RefreshOutcome.Unavailable

                                else -> RefreshOutcome.Failed
                            }
                        }

                        is PlaybackLookupResult.Success -> {
                            val entriesById = result.value
                                .associateBy { it.downloadId }
                            // For example, 50 requested and 47 distinct entries returned gives 3.
                            // This is only used once the check below has passed.
                            val duplicateCount = chunk.size - entriesById.size
                            // Duplicate download ids collapse under associateBy and make the map
                            // smaller than the response, so this rejects both repeated ids and ids
                            // that were never requested. The whole refresh then stops as
                            // Unavailable, but writes from earlier chunks stay applied.
                            if (entriesById.size != result.value.size ||
                                entriesById.any { (downloadId, _) -> !chunkByDownload.containsKey(downloadId) }
                            ) {
                                reportProblem(
                                    operation = ProblemOperation.RenewOfflineLease,
                                    problemCode = ProblemCode.InvalidContract,
                                    attributes = ProblemContext.of(
                                        ProblemContextKey.ItemCountBucket to "response_mismatch",
                                    ),
                                )
                                return@withLock RefreshOutcome.Unavailable
                            }
                            // Requested downloads missing from the response count as unchanged.
                            unchanged += duplicateCount
                            // One timestamp is shared by every write in this chunk.
                            val done = System.currentTimeMillis()
                            // This lock is taken while the repair lock is already held, so any
                            // other path that holds both must take them in that order.
                            getDownloadMutex().withLock {
                                entriesById.forEach { (downloadId, entry) ->
                                    when (entry) {
                                        is AndroidOfflineLeaseRenewalItemResult.Rejected -> {
                                            // A rejected renewal keeps the existing lease and
                                            // decision as stored.
                                            unchanged += 1
                                        }

                                        is AndroidOfflineLeaseRenewalItemResult.MustRevoke -> {
                                            getOfflineDownloadDao()
                                                .updateProgress(
                                                    entry.downloadId,
                                                    "must_revoke",
                                                    entry.effectiveAtEpochMillis,
                                                    done,
                                                )
                                            recordTrustedClock(entry.downloadId, entry.effectiveAtEpochMillis)
                                            mustRevoke += 1
                                        }

                                        is AndroidOfflineLeaseRenewalItemResult.Renewed -> {
                                            // getValue cannot miss here, because the check above
                                            // guarantees that every response id belongs to this
                                            // chunk.
                                            val entity = chunkByDownload.getValue(entry.downloadId).download
                                            // An account-scoped lease only matches when the stored
                                            // owner is set and equals both the server's owner and
                                            // the current user. A null currentUserId therefore
                                            // never matches. Leases with any other scope must have
                                            // no owner on either side.
                                            val accountMatchesCurrentSession =
                                                if (entity.accessScope == "sage_account") {
                                                    !entity.ownerUserId.isNullOrBlank() &&
                                                        entry.ownerUserId == entity.ownerUserId &&
                                                        entry.ownerUserId == currentUserId
                                                } else {
                                                    entity.ownerUserId == null && entry.ownerUserId == null
                                                }
                                            // A changed lease id, a different content revision or
                                            // an owner mismatch leaves the stored record untouched
                                            // and counts it as unchanged.
                                            if (
                                                entry.leaseId != entity.leaseId ||
                                                entry.currentRevision != entity.contentRevision ||
                                                !accountMatchesCurrentSession
                                            ) {
                                                unchanged += 1
                                                return@forEach
                                            }
                                            getOfflineDownloadDao()
                                                .insertDownloadRecord(
                                                    entry.downloadId,
                                                    entry.leaseId,
                                                    entry.issuedAtEpochMillis,
                                                    entry.validUntilEpochMillis,
                                                    entry.ownerUserId,
                                                    if (entry.updateAvailable) {
                                                        "update_available"
                                                    } else {
                                                        "valid"
                                                    },
                                                    entry.issuedAtEpochMillis,
                                                    done,
                                                )
                                            // The anchor uses the server's issue time, and for
                                            // revocation at 126 the effective time.
                                            recordTrustedClock(entry.downloadId, entry.issuedAtEpochMillis)
                                            renewed += 1
                                            if (entry.updateAvailable) {
                                                updateAvailable += 1
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // updateAvailable is a subset of renewed, not a separate outcome.
                RefreshOutcome.Summary(
                    renewed,
                    updateAvailable,
                    mustRevoke,
                    unchanged,
                )
            }
        }

}
