/*
 * Room DAO for the user_badge_cache table keyed by user id. It offers a one-shot read, an observed
 * read, an upsert and a delete, with the suspending methods exposed through Continuation
 * parameters.
 */
package com.obnetor.xfdm.core.database.profile;

import androidx.room.Query;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface UserBadgeCacheDao {
   Object getByUserId(String userId, Continuation<? super UserBadgeCacheEntity> $completion);

   Flow<UserBadgeCacheEntity> observeByUserId(String userId);

   Object upsert(UserBadgeCacheEntity entity, Continuation<? super Unit> $completion);

   /**
    * Removes that user's row, if any.
    */
   @Query("DELETE FROM user_badge_cache WHERE user_id = :userId")
   Object delete(String userId, Continuation<? super Unit> $completion);
}
