/*
 * Holds a cached badge JSON payload and the epoch-millis time it synced.
 */
package com.obnetor.xfdm.data.local.profile

data class CachedUserBadges(
    val payloadJson: String,
    val syncedAtEpochMillis: Long,
)
