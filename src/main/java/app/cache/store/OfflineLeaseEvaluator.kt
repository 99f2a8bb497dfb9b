/*
 * Decides whether an offline lease blocks playback, returning the blocking LicenseState or null
 * when nothing blocks it. Checks run in a fixed order and the first hit wins: revocation, missing
 * or inconsistent lease data, clock rollback, expiry, then owner rules for the access scope.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope

class OfflineLeaseEvaluator(
    private val toleranceMillis: Long = 5 * 60 * 1000L,
) {
    fun evaluate(
        snapshot: OfflineLeaseSnapshot,
        currentUserId: String?,
        wallClockMillis: Long,
        lastKnownEpochMillis: Long?,
        nowMillis: Long,
    ): LicenseState? {
        if (snapshot.lastServerDecision == "must_revoke") return LicenseState.Revoked
        val leaseId = snapshot.leaseId?.takeIf { it.isNotBlank() } ?: return LicenseState.AwaitingAuthorization
        val issuedAt = snapshot.issuedAtEpochMillis ?: return LicenseState.AwaitingAuthorization
        val validUntil = snapshot.validUntilEpochMillis ?: return LicenseState.AwaitingAuthorization
        if (validUntil <= issuedAt || leaseId.isBlank()) return LicenseState.AwaitingAuthorization
        // For example, with issuedAt 1,000,000, lastKnown 2,000,000 and wallClock 1,600,000, the
        // check gives 1,900,000 < 2,000,000, so ClockRollback.
        val minimumClock = maxOf(issuedAt, lastKnownEpochMillis ?: issuedAt)
        if (wallClockMillis + toleranceMillis < minimumClock) return LicenseState.ClockRollback
        // Expiry uses nowMillis, not wallClockMillis, and a lease ends exactly at validUntil.
        if (nowMillis >= validUntil) return LicenseState.LeaseExpired
        if (snapshot.accessScope == MediaDownloadAccessScope.SageAccount &&
            (snapshot.ownerUserId.isNullOrBlank() || snapshot.ownerUserId != currentUserId)
        ) return LicenseState.OwnerMismatch
        // A PublicInstallation lease must carry no owner.
        if (snapshot.accessScope == MediaDownloadAccessScope.PublicInstallation &&
            snapshot.ownerUserId != null
        ) return LicenseState.AwaitingAuthorization
        return null
    }
}
