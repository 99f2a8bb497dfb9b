/*
 * Holds a cached UserProfile and the epoch-millis time it was synced.
 */
package com.obnetor.xfdm.data.local.profile

import app.session.UserProfile

data class CachedUserProfile(
    val profile: UserProfile,
    val syncedAtEpochMillis: Long,
)
