/*
 * Decides whether an episode's offline download can be played now and returns the resulting
 * LicenseState. Downloads are restored before the engine state is read. The stored group row, the
 * engine's runtime entry and the cache coverage must all agree before the lease is evaluated with
 * monotonicClock; an expired or rolled-back lease is checked again after a server lookup, using
 * the reloaded row. Inconsistencies downgrade rows marked "complete" to "repair_required". A
 * successful result records the trust and play times and carries a playback plan.
 */
package com.obnetor.xfdm.data.repository.download

import app.cache.store.LicenseState
import app.cache.store.MediaDownloadId
import app.cache.store.OfflineLeaseSnapshot
import app.cache.store.OfflinePlaybackPlan
import app.cache.store.ServerDecision
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimeState
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope
import kotlin.math.max

internal suspend fun MediaDownloadRepositoryImpl.resolveOfflinePlaybackBody(
    episodeId: Long,
    currentUserId: String?,
): LicenseState {
    // A non-positive id throws IllegalArgumentException before any storage or engine call.
    require(episodeId > 0)
    downloadEngine.restoreDownloads()
    // An episode with no stored group row counts as never downloaded.
    val row = offlineDownloadDao.getGroupById(episodeId)
        ?: return LicenseState.NotDownloaded
    var download = row.download
    val groupHash = row.groupHash
    // Without a group hash, coverage cannot be checked. Only a row that claims "complete" is
    // downgraded, and any other status is left as it is; the same rule applies at the later repair
    // steps.
    if (groupHash == null) {
        reportCacheProblem(
            code = ProblemCode.StateInconsistent,
            type = download.integrityState,
            cacheState = "group_missing",
        )
        if (download.integrityState == "complete") {
            offlineDownloadDao.updateStatus(download.downloadId, "repair_required", System.currentTimeMillis())
        }
        return LicenseState.Incomplete
    }

    val runtime = downloadEngine.state.value.firstOrNull { runtime ->
        runtime.id == download.downloadId
    }
    // A download being removed is never playable, whatever its coverage.
    if (runtime?.state == MediaDownloadRuntimeState.State.Removing) return LicenseState.Incomplete
    // A missing runtime entry is reported only while the engine runs. Otherwise runtime stays
    // null, the Completed check below fails, and the result is still Incomplete.
    if (runtime == null && downloadEngine.isRunning()) {
        reportResolveResult(
            code = ProblemCode.StateInconsistent,
            result = download.integrityState,
            context = ProblemContext.of(
                ProblemContextKey.CacheState to "index_missing",
                ProblemContextKey.DurationBucket to
                    DownloadFailureMapper.describeAge(System.currentTimeMillis() - download.createdAt),
            ),
        )
        if (download.integrityState == "complete") {
            offlineDownloadDao.updateStatus(download.downloadId, "repair_required", System.currentTimeMillis())
        }
        return LicenseState.Incomplete
    }

    // The key may be null. It feeds the coverage check and is required again before a plan is
    // built.
    val loadedCacheKey = downloadEngine.getLocalPlaybackSource(download.downloadId)
    val coverageReady = cacheFileSizer.hasCompleteCoverage(
        groupHash,
        download.expectedBytes,
        loadedCacheKey,
    )
    // These two values stay 0 unless the Completed branch runs, and that is the only branch that
    // can reach the code after it.
    var playbackNow = 0L
    var renewalDeadline = 0L
    val license: LicenseState?
    if (
        runtime?.state == MediaDownloadRuntimeState.State.Completed &&
        download.integrityState == "complete" &&
        coverageReady
    ) {
        // Any value other than "sage_account", including null, maps to PublicInstallation.
        val accessScope = if (download.accessScope == "sage_account") {
            MediaDownloadAccessScope.SageAccount
        } else {
            MediaDownloadAccessScope.PublicInstallation
        }
        playbackNow = System.currentTimeMillis()
        renewalDeadline = computeRenewalDeadline(
            downloadId = download.downloadId,
            issuedAt = download.leaseIssuedAt,
            trustedAt = download.leaseLastTrustedAt,
            systemNow = playbackNow,
        )
        val lease = OfflineLeaseSnapshot(
            accessScope = accessScope,
            ownerUserId = download.ownerUserId,
            leaseId = download.leaseId,
            issuedAtEpochMillis = download.leaseIssuedAt,
            validUntilEpochMillis = download.leaseValidUntil,
            lastServerDecision = download.lastServerDecision,
        )
        // nowMillis is the later of the wall clock and the deadline. With a wall clock of 1000 and
        // a deadline of 1500 it is 1500, so evaluation never uses a time earlier than the deadline
        // derived from the stored timestamps.
        val initialLicense = monotonicClock.evaluate(
            snapshot = lease,
            currentUserId = currentUserId,
            wallClockMillis = playbackNow,
            lastKnownEpochMillis = renewalDeadline,
            nowMillis = max(playbackNow, renewalDeadline),
        )
        license = if (initialLicense == LicenseState.LeaseExpired || initialLicense == LicenseState.ClockRollback) {
            // Ask the server, then re-check the lease against the reloaded download row.
            val serverDecision = lookupDownload(currentUserId)
            // If the row has vanished since it was first read, the earlier row is reused.
            val freshDownload = offlineDownloadDao.findDownload(download.downloadId)?.download ?: download
            val freshNow = System.currentTimeMillis()
            val freshDeadline = computeRenewalDeadline(
                downloadId = freshDownload.downloadId,
                issuedAt = freshDownload.leaseIssuedAt,
                trustedAt = freshDownload.leaseLastTrustedAt,
                systemNow = freshNow,
            )
            // When the reloaded lease has a different issue time, it is evaluated with the fresh
            // deadline as its wall clock instead of the current time.
            var renewedLicense = monotonicClock.evaluate(
                snapshot = OfflineLeaseSnapshot(
                    accessScope = if (freshDownload.accessScope == "sage_account") {
                        MediaDownloadAccessScope.SageAccount
                    } else {
                        MediaDownloadAccessScope.PublicInstallation
                    },
                    ownerUserId = freshDownload.ownerUserId,
                    leaseId = freshDownload.leaseId,
                    issuedAtEpochMillis = freshDownload.leaseIssuedAt,
                    validUntilEpochMillis = freshDownload.leaseValidUntil,
                    lastServerDecision = freshDownload.lastServerDecision,
                ),
                currentUserId = currentUserId,
                wallClockMillis = if (freshDownload.leaseIssuedAt != download.leaseIssuedAt) freshDeadline else freshNow,
                lastKnownEpochMillis = freshDeadline,
                nowMillis = max(freshNow, freshDeadline),
            )
            // The renewal window check and the playback plan below use the reloaded row.
            download = freshDownload
            // The lease was not renewed in the meantime, so the server's answer decides.
            if (freshDownload.leaseIssuedAt == row.download.leaseIssuedAt) {
                // Forbidden and Expired become RenewalFailed, and Unavailable becomes
                // RenewalServiceUnavailable. A RetryAfter with 0 seconds or fewer, like Ok, keeps
                // the re-evaluated result.
                when (serverDecision) {
                    ServerDecision.Forbidden,
                    ServerDecision.Expired,
                    -> renewedLicense = LicenseState.RenewalFailed

                    ServerDecision.Unavailable -> renewedLicense = LicenseState.RenewalServiceUnavailable
                    is ServerDecision.RetryAfter -> if (serverDecision.seconds > 0) renewedLicense = LicenseState.RenewalFailed
                    ServerDecision.Ok -> Unit
                }
            }
            renewedLicense
        } else {
            initialLicense
        }
    } else {
        // This branch runs when the engine is not Completed, the row is not "complete", or
        // coverage is incomplete. Only missing coverage is reported and can trigger repair.
        if (!coverageReady) {
            reportResolveResult(
                code = ProblemCode.CacheCoverageMissing,
                result = download.integrityState,
                context = buildProblemContext(
                    downloadId = download.downloadId,
                    groupHash = groupHash,
                    cacheKey = loadedCacheKey,
                    sizeBytes = download.expectedBytes,
                    cacheState = download.integrityState,
                    state = runtime?.state,
                ),
            )
            if (download.integrityState == "complete") {
                offlineDownloadDao.updateStatus(download.downloadId, "repair_required", System.currentTimeMillis())
            }
        }
        return LicenseState.Incomplete
    }
    // Only a null evaluation result continues on toward a Ready plan.
    if (license != null) return license
    // This uses the first-pass time and deadline, even when the server path ran.
    val decisionNow = max(playbackNow, renewalDeadline)
    // Lease ends within one week.
    val rebaselineRequired = (download.leaseValidUntil ?: 0L) - decisionNow <= 604_800_000L
    // A lease valid until decisionNow plus 3 days starts a renewal, while plus 8 days does not. A
    // null validUntil counts as 0, so it always starts one.
    if (rebaselineRequired) {
        launchTransparentRenewal(currentUserId)
    }
    // A renewal may already have been launched before this check fails.
    if (loadedCacheKey == null) {
        reportProblem(
            ProblemOperation.ResolveOfflinePlayback,
            ProblemCode.StateInconsistent,
            context = ProblemContext.of(ProblemContextKey.CacheState to "key_missing"),
        )
        return LicenseState.Incomplete
    }
    // Recorded only on the path to Ready: the deadline becomes the new trust point and playbackNow
    // the play time.
    offlineDownloadDao.updateLeaseTrustedAt(
        downloadId = download.downloadId,
        trustedAt = renewalDeadline,
        playedAt = playbackNow,
    )
    // updateAvailable is true only when the last server decision is exactly "update_available".
    return LicenseState.Ready(
        plan = OfflinePlaybackPlan(
            downloadId = MediaDownloadId(download.downloadId),
            episodeId = episodeId,
            cacheKey = loadedCacheKey,
            expectedBytes = download.expectedBytes,
        ),
        updateAvailable = download.lastServerDecision == "update_available",
    )
}
