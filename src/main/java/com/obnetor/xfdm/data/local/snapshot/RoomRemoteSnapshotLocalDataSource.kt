/*
 * Adapts RemoteSnapshotCacheDao to the SnapshotDao interface, mapping rows to RemoteSnapshot
 * values one to one. Reads turn a stored entity into a snapshot. Saves build an entity from the
 * separate fields. Pruning passes the cutoff timestamp straight to the DAO.
 */
package com.obnetor.xfdm.data.local.snapshot

import com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity
import app.cache.room.RemoteSnapshotCacheDao
import javax.inject.Inject

class RoomRemoteSnapshotLocalDataSource @Inject constructor(
    private val dao: RemoteSnapshotCacheDao
) : SnapshotDao {
    override suspend fun getSnapshot(cacheKey: String): RemoteSnapshot? {
        // A key with no stored row yields null instead of a snapshot, so callers must handle a
        // cache miss.
        val entity = dao.getByKey(cacheKey) ?: return null
        return RemoteSnapshot(
            payloadJson = entity.payloadJson,
            fetchedAtEpochMillis = entity.fetchedAtEpochMillis,
            schemaVersion = entity.schemaVersion
        )
    }

    override suspend fun saveSnapshot(
        cacheKey: String,
        payloadJson: String,
        fetchedAtEpochMillis: Long,
        schemaVersion: Int
    ) {
        dao.insert(
            RemoteSnapshotCacheEntity(
                cacheKey = cacheKey,
                payloadJson = payloadJson,
                fetchedAtEpochMillis = fetchedAtEpochMillis,
                schemaVersion = schemaVersion
            )
        )
    }

    override suspend fun deleteOlderSnapshots(fetchedBefore: Long) {
        dao.deleteFetchedBefore(fetchedBefore)
    }
}
