package com.obnetor.xfdm.domain.usecase.adfree

import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import java.time.Duration

/**
 * Whether a server sync should be skipped given recent sync history.
 *
 * After a failure, syncs wait for an exponential backoff from [failureBaseBackoff] up to
 * [failureMaxBackoff]. After a success, interactive triggers wait [interactiveMinimumInterval] and
 * other triggers wait [successThrottle].
 */
public class AdFreeSyncThrottle(
    /** Minimum gap after a successful sync for non-interactive triggers (default 24 h). */
    public val successThrottle: Duration = Duration.ofHours(24),
    /** Minimum gap after a successful sync for manual and payment triggers (default 1 min). */
    public val interactiveMinimumInterval: Duration = Duration.ofMinutes(1),
    public val failureBaseBackoff: Duration = Duration.ofSeconds(30),
    public val failureMaxBackoff: Duration = Duration.ofHours(1),
) {
    init {
        require(successThrottle.isNegative.not()) { "Success throttle must not be negative" }
        require(interactiveMinimumInterval.isNegative.not()) { "Interactive interval must not be negative" }
        // The base backoff must be strictly positive, and the ceiling must not be below it.
        require(failureBaseBackoff != Duration.ZERO && failureBaseBackoff.isNegative.not()) {
            "Failure base backoff must be positive"
        }
        require(failureMaxBackoff >= failureBaseBackoff) { "Failure max backoff must not be below the base backoff" }
    }

    /**
     * An attempt of 1 or less gives the base. Each further attempt doubles it: with defaults,
     * attempt 3 gives 30 s × 4 = 120 s, and attempt 8 reaches the 1 h cap. At most 16 doublings
     * run, so a huge attempt count cannot overflow.
     */
    internal fun backoffMillis(attempt: Int, retryAfterSeconds: Int?): Long {
        val ceiling = failureMaxBackoff.toMillis()
        var backoff = failureBaseBackoff.toMillis()
        // Double the base once per earlier failure, capped at the ceiling.
        repeat((attempt - 1).coerceIn(0, 16)) {
            backoff = if (backoff >= ceiling) {
                ceiling
            } else {
                minOf(backoff * 2L, ceiling)
            }
        }
        // A server retry-after in seconds can only lengthen the backoff; a null or negative value
        // has no effect.
        return maxOf(backoff, (retryAfterSeconds ?: 0).coerceAtLeast(0) * 1_000L)
    }

    public fun isInteractive(trigger: AdFreeSyncTrigger): Boolean = trigger == AdFreeSyncTrigger.Manual ||
        trigger == AdFreeSyncTrigger.Payment

    public fun shouldSkipSync(
        trigger: AdFreeSyncTrigger,
        nowEpochMillis: Long,
        lastSuccessEpochMillis: Long?,
        lastFailureEpochMillis: Long?,
        consecutiveFailures: Int,
        retryAfterSeconds: Int?,
    ): Boolean {
        // A recorded failure takes precedence: while it is set, the success intervals are not
        // checked, even for interactive triggers.
        if (lastFailureEpochMillis != null) {
            return (nowEpochMillis - lastFailureEpochMillis) < backoffMillis(consecutiveFailures, retryAfterSeconds)
        }
        if (lastSuccessEpochMillis != null) {
            val minimumInterval = if (isInteractive(trigger)) {
                interactiveMinimumInterval
            } else {
                successThrottle
            }
            return (nowEpochMillis - lastSuccessEpochMillis) < minimumInterval.toMillis()
        }
        // With no sync on record, a sync is never skipped.
        return false
    }
}
