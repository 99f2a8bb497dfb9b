/*
 * Holds a timed ad-free lease and its source.
 */
package com.obnetor.xfdm.domain.model.ad

import java.time.Instant

data class AdFreeLease(
    val grantedAt: Instant,
    val expiresAt: Instant,
    val source: Source,
) {
    enum class Source {
        LocalReward,
        ServerVerifiedReward,
    }

    /**
     * Active on [grantedAt, expiresAt): a lease granted 10:00 and expiring 10:30 is active at
     * 10:00 but not at 10:30, and one whose expiry is not after its grant is never active.
     */
    fun isActiveAt(now: Instant): Boolean {
        return expiresAt.isAfter(grantedAt) && !now.isBefore(grantedAt) && now.isBefore(expiresAt)
    }
}
