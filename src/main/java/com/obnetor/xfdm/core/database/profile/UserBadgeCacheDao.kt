package com.obnetor.xfdm.core.database.profile

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface UserBadgeCacheDao {
   @Query("SELECT * FROM user_badge_cache WHERE user_id = :userId LIMIT 1")
   suspend fun getByUserId(userId: String): UserBadgeCacheEntity?

   @Query("SELECT * FROM user_badge_cache WHERE user_id = :userId LIMIT 1")
   fun observeByUserId(userId: String): Flow<UserBadgeCacheEntity?>

   @Upsert
   suspend fun upsert(entity: UserBadgeCacheEntity)

   @Query("DELETE FROM user_badge_cache WHERE user_id = :userId")
   suspend fun delete(userId: String)
}
