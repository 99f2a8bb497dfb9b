/*
 * Serves cached user badges from Room through UserBadgeCacheDao, one row per user id. Writes build
 * a UserBadgeCacheEntity from the raw JSON and sync time. Both observe and read convert a row with
 * UserBadgeMapperKt.toBadge and return null when the user has no row.
 */
package com.obnetor.xfdm.data.local.profile

import com.obnetor.xfdm.core.database.profile.UserBadgeCacheDao
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheEntity
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RoomUserBadgeLocalDataSource @Inject constructor(
    private val dao: UserBadgeCacheDao,
) : UserProfileDao {
    override suspend fun updateUserProfile(userId: String, payloadJson: String, syncedAt: Long) {
        dao.upsert(UserBadgeCacheEntity(userId, payloadJson, syncedAt))
    }

    override fun observe(userId: String): Flow<CachedUserBadges?> =
        dao.observeByUserId(userId).map { entity ->
            entity?.let(UserBadgeMapperKt::toBadge)
        }

    override suspend fun read(userId: String): CachedUserBadges? =
        dao.getByUserId(userId)?.let(UserBadgeMapperKt::toBadge)
}
