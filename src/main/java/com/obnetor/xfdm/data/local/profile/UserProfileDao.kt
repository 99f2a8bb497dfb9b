package com.obnetor.xfdm.data.local.profile

import kotlinx.coroutines.flow.Flow

/**
 * A badge snapshot is written as JSON text stamped with its sync time, and read back once or as a
 * Flow.
 */
interface UserProfileDao {
    suspend fun read(userId: String): CachedUserBadges?

    fun observe(userId: String): Flow<CachedUserBadges?>

    suspend fun updateUserProfile(userId: String, payloadJson: String, syncedAt: Long)
}
