package com.obnetor.xfdm.core.database.profile

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Kotlin form of UserBadgeCacheDao.java: Room reads suspend DAO methods only from Kotlin, so this
 * form is the one built.
 */
@Dao
interface UserBadgeCacheDao {
    /**
     * Resumes with null when no row exists for userId.
     */
    @Query("SELECT * FROM user_badge_cache WHERE user_id = :userId LIMIT 1")
    suspend fun getByUserId(userId: String): UserBadgeCacheEntity?

    /**
     * Emits the current row, or null, and emits again whenever user_badge_cache changes.
     */
    @Query("SELECT * FROM user_badge_cache WHERE user_id = :userId LIMIT 1")
    fun observeByUserId(userId: String): Flow<UserBadgeCacheEntity?>

    @Upsert
    suspend fun upsert(entity: UserBadgeCacheEntity)

    @Query("DELETE FROM user_badge_cache WHERE user_id = :userId")
    suspend fun delete(userId: String)
}
