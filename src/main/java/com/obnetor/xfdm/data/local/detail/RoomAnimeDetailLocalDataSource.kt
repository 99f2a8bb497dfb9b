/*
 * Adapts a Room DAO to the DetailDao interface. Reads copy a stored cache row field by field into
 * a plain snapshot, and writes build an entity and hand it to the DAO's upsert.
 */
package com.obnetor.xfdm.data.local.detail

import com.obnetor.xfdm.core.database.detail.AnimeDetailCacheEntity
import detail.AnimeDetailCacheDao
import javax.inject.Inject

class RoomAnimeDetailLocalDataSource @Inject constructor(
    private val dao: AnimeDetailCacheDao,
) : DetailDao {
    override suspend fun getDetail(animeId: Long): AnimeDetailCacheSnapshot? {
        // When the DAO finds no row for the id, the method returns null rather than an empty
        // snapshot.
        val cache = dao.getDetail(animeId) ?: return null
        return AnimeDetailCacheSnapshot(
            animeId = cache.animeId,
            payloadJson = cache.payloadJson,
            tmdbMetadataJson = cache.tmdbMetadataJson,
            fetchedAtEpochMillis = cache.fetchedAtEpochMillis,
            schemaVersion = cache.schemaVersion,
        )
    }

    override suspend fun updateDetail(
        animeId: Long,
        payloadJson: String,
        tmdbMetadataJson: String?,
        fetchedAtEpochMillis: Long,
    ) {
        // The caller does not pass a schema version; every row saved through this method is
        // stamped with version 2.
        dao.upsert(
            AnimeDetailCacheEntity(
                animeId = animeId,
                payloadJson = payloadJson,
                tmdbMetadataJson = tmdbMetadataJson,
                fetchedAtEpochMillis = fetchedAtEpochMillis,
                schemaVersion = 2,
            ),
        )
    }
}
