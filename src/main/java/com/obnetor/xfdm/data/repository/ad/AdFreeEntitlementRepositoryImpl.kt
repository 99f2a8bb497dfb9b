/*
 * Keeps at most one ad-free lease in AdDao and drops any stored lease that fails validation.
 * schedule grants a new lease only when no valid lease exists. observeSchedule and clearExpired
 * clean up leases that no longer pass. All three pass stored records through validate, which
 * checks source, interval length, clock rollback and expiry in that order and stops at the first
 * failure. Only schedule holds the mutex, so concurrent grants cannot both insert.
 */
package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.data.local.ad.AdDao
import com.obnetor.xfdm.data.local.ad.StoredAdFreeLease
import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps a single locally stored ad-free lease and drops it once it no longer validates.
 */
@Singleton
class AdFreeEntitlementRepositoryImpl @Inject constructor(
    private val localDataSource: AdDao,
    private val clock: AdClock,
    private val diagnostics: AdFreeDiagnosticsReporter,
) : SyncScheduleRepository {
    companion object {
        val minRewardDuration: Duration = Duration.ofHours(1)

        val maxRewardDuration: Duration = Duration.ofHours(24)

        val clockRollbackTolerance: Duration = Duration.ofMinutes(5)
    }

    data class Validation(val lease: AdFreeLease?, val diagnostic: AdFreeEntitlementDiagnostic? = null)

    private val mutex = Mutex()

    override suspend fun schedule(duration: Duration): AdFreeLease =
        mutex.withLock {
            /**
             * require throws IllegalArgumentException, and its lambda runs only on failure, so the
             * diagnostic is reported just before the message is built.
             */
            require(isRewardDurationValid(duration)) {
                diagnostics.reportAdFreeEntitlement(AdFreeEntitlementDiagnostic.InvalidRewardDuration)
                "Reward duration must be between 1 and 24 hours"
            }
            val now = clock.now()
            val current = validate(localDataSource.getAllAds(), now).lease
            /**
             * An existing valid lease is returned unchanged, so a further reward neither extends
             * nor replaces it.
             */
            if (current != null) return@withLock current
            /**
             * For example, now 10:00 and duration 2h give a lease expiring at 12:00.
             */
            val lease = AdFreeLease(now, now.plus(duration), AdFreeLease.Source.LocalReward)
            localDataSource.insertAd(lease.toRecord())
            return@withLock lease
        }

    override fun observeSchedule(): Flow<AdFreeLease?> =
        flow {
            localDataSource.observeAds().collect { record ->
                val validation = validate(record, clock.now())
                // A null record emits null without clearing or reporting anything.
                if (record != null && validation.lease == null) {
                    validation.diagnostic?.let(diagnostics::reportAdFreeEntitlement)
                    localDataSource.clear()
                }
                emit(validation.lease)
            }
        }

    /** Clears the stored lease if it is no longer valid at [now]. */
    suspend fun clearExpired(now: Instant) {
        // With no stored lease there is nothing to clear.
        val record = localDataSource.getAllAds() ?: return
        val validation = validate(record, now)
        if (validation.lease == null) {
            validation.diagnostic?.let(diagnostics::reportAdFreeEntitlement)
            localDataSource.clear()
        }
    }

    /**
     * Both bounds are inclusive: exactly 1h and 24h pass, 59 minutes fails.
     */
    fun isRewardDurationValid(duration: Duration): Boolean = duration >= minRewardDuration && duration <= maxRewardDuration

    private fun AdFreeLease.toRecord(): StoredAdFreeLease = StoredAdFreeLease(grantedAt, expiresAt, source.name)

    /**
     * Checks a stored lease against [now]; a grant time more than [clockRollbackTolerance]
     * ahead of [now] counts as a clock rollback.
     */
    private fun validate(record: StoredAdFreeLease?, now: Instant): Validation {
        if (record == null) return Validation(null)
        // A source name matching no Source constant fails here instead of throwing.
        val source = runCatching { AdFreeLease.Source.valueOf(record.source) }.getOrNull() ?: return Validation(
            null,
            AdFreeEntitlementDiagnostic.UnsupportedSource,
        )
        val interval = Duration.between(record.grantedAt, record.expiresAt)
        // Zero-length, reversed and over-24h leases are rejected even if they were stored by other
        // code.
        if (interval.isNegative || interval.isZero || interval > maxRewardDuration) {
            return Validation(null, AdFreeEntitlementDiagnostic.InvalidInterval)
        }
        // With grantedAt 12:00, now 11:56 passes, while now 11:54 is treated as a rollback.
        if (now.plus(clockRollbackTolerance).isBefore(record.grantedAt)) {
            return Validation(null, AdFreeEntitlementDiagnostic.ClockRollback)
        }
        // Expiry is exclusive: when now equals expiresAt, the lease counts as expired.
        if (!now.isBefore(record.expiresAt)) {
            return Validation(null, AdFreeEntitlementDiagnostic.Expired)
        }
        return Validation(AdFreeLease(record.grantedAt, record.expiresAt, source))
    }
}
