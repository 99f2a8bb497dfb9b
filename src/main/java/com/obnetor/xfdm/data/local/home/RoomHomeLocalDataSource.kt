/*
 * Adapts the Room DAO to the HomeCacheDao interface by copying fields between HomeFeedCacheEntity
 * and HomeFeedCacheSnapshot. readHomeFeed returns null when the DAO has no row and otherwise
 * copies the payload, fetch time and schema version unchanged.
 */
package com.obnetor.xfdm.data.local.home

import com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity
import homefeed.cache.HomeFeedCacheDao
import javax.inject.Inject

class RoomHomeLocalDataSource @Inject constructor(
    private val dao: HomeFeedCacheDao
) : HomeCacheDao {
    override suspend fun readHomeFeed(): HomeFeedCacheSnapshot? {
        // Reads the entry under the DAO's default cache key.
        val entity = dao.getByKey()
        return entity?.let {
            HomeFeedCacheSnapshot(
                payloadJson = it.payloadJson,
                fetchedAtEpochMillis = it.fetchedAtEpochMillis,
                schemaVersion = it.schemaVersion
            )
        }
    }

    /**
     * Callers pass only the payload and the time, so every save uses the fixed key "homepage_full"
     * and schema version 1.
     */
    override suspend fun saveHomeCache(payloadJson: String, fetchedAtEpochMillis: Long) =
        dao.insert(
            HomeFeedCacheEntity(
                cacheKey = "homepage_full",
                payloadJson = payloadJson,
                fetchedAtEpochMillis = fetchedAtEpochMillis,
                schemaVersion = 1
            )
        )
}
