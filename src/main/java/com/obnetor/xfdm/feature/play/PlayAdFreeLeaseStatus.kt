/*
 * Gives remaining minutes alongside the absolute Instant at which the lease expires.
 */
package com.obnetor.xfdm.feature.play

import java.time.Instant

data class PlayAdFreeLeaseStatus(val remainingMinutes: Long, val expiresAt: Instant)
