/*
 * Holds an ad-free period as start and end instants with a source label.
 */
package com.obnetor.xfdm.data.local.ad

import java.time.Instant

data class StoredAdFreeLease(
    val grantedAt: Instant,
    val expiresAt: Instant,
    val source: String,
)
